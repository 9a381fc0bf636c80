/*
 * Shows search results from a list of FileItem, inflating a new searchitem row on every getView
 * call with no reuse. Each row gets its name, and the size text, colours and thumbnail depend on
 * the FileType. Files show their formatted size, the stored thumbnail when thumbnails are enabled,
 * and a new badge; storage roots show an SD or HDD icon with free and total space; directories
 * show their child count. No click handling is set up here.
 */
package com.IxdeMex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.IxdeMex.NetFileApp;
import com.IxdeMex.R;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter{
    private List<FileItem> items;
    private Context context;

    public SearchResultAdapter(Context context, List<FileItem> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = View.inflate(this.context, R.layout.searchitem, null);

        ImageView thumbnail = itemView.findViewById(R.id.idBroThumbnail);
        ImageView newicon = itemView.findViewById(R.id.idBroNewicon);


        TextView name = itemView.findViewById(R.id.idBroFilename);
        TextView size = itemView.findViewById(R.id.idBroFilesize);


        name.setText(this.items.get(position).getName());


        // The badge starts hidden for every type, and only a new TYPE_FILE shows it again.
        newicon.setVisibility(View.GONE);
        if (this.items.get(position).getType() == FileType.TYPE_FILE){
            size.setText(NetFileApp.stringUtil.formatSizeInUnit(this.items.get(position).getSize(),"GB"));
            size.setTextColor(Color.parseColor("#0073AA"));
            name.setTextColor(Color.parseColor("#455A64"));
            // Needs both a stored thumbnail and the global flag as it stands now; the flag is read
            // again here rather than relying only on how the item was built.
            if (this.items.get(position).getThumbnail() != null && NetFileApp.showThumbnails) {
                thumbnail.setImageBitmap(this.items.get(position).getThumbnail());
            }
            else {
                thumbnail.setVisibility(View.GONE);
            }

            if(this.items.get(position).isNew()){
                newicon.setVisibility(View.VISIBLE);
            }
        }
        else if (this.items.get(position).getType() == FileType.TYPE_STORAGE){
            // The two path checks run independently. A storage path matching neither keeps the
            // layout's image and size text, but the thumbnail is still made visible below.
            if (this.items.get(position).getPath().equals(NetFileApp.stringUtil.getExtraStoragePath())){
                //외장 메모리
                thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_sd_32));
                size.setText("("+NetFileApp.stringUtil.formatSizeInUnit(NetFileApp.stringUtil.getExtraFreeSpace(),"GB")+") "+NetFileApp.stringUtil.formatSizeInUnit(NetFileApp.stringUtil.getExtraTotalSpace(),"GB"));
            }

            if (this.items.get(position).getPath().equals(NetFileApp.stringUtil.getRootPath())){
                //내장 메모리
                thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_hdd_32));
                size.setText("("+NetFileApp.stringUtil.formatSizeInUnit(NetFileApp.stringUtil.getFreeSpace(),"GB")+") "+NetFileApp.stringUtil.formatSizeInUnit(NetFileApp.stringUtil.getTotalSpace(),"GB"));
            }
            size.setTextColor(Color.parseColor("#C0C0C0"));
            name.setTextColor(Color.parseColor("#004080"));

            thumbnail.setVisibility(View.VISIBLE);
        }
        else if (this.items.get(position).getType() == FileType.TYPE_DIR){
            // The child count is shown in parentheses after a "DIR" label, for example "DIR (3)".
            size.setText("DIR ("+this.items.get(position).getChildCount()+")");
            size.setTextColor(Color.parseColor("#C0C0C0"));
            name.setTextColor(Color.parseColor("#004080"));
            thumbnail.setVisibility(View.GONE);
        }
        else{
            // Any type other than file, storage or directory gets empty size text and no
            // thumbnail.
            thumbnail.setVisibility(View.GONE);

            size.setText("");
            size.setTextColor(Color.parseColor("#000000"));
            name.setTextColor(Color.parseColor("#455A64"));
        }

        return itemView;
    }


}
