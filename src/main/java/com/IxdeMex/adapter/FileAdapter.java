/*
 * Fills a list of files, directories, an up entry and storage roots from a list of FileItem. Each
 * getView call inflates a fresh storageitem row, sets the size text and colours by FileType, and
 * shows a new badge for new files. It then calls updateIcon, which draws into the storageIcon
 * field that getView has just assigned. Taps on the name, play button and check image, and long
 * presses on the name, go by position to a FileActionListener; which callback a name tap triggers
 * depends on the item's type.
 */
package com.IxdeMex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.IxdeMex.NetFileApp;
import com.IxdeMex.R;
import com.IxdeMex.util.AppUtils;

import java.util.List;

public class FileAdapter extends BaseAdapter {


    private List<FileItem> items;
    private Context context;
    ImageView checkBox = null;
    /**
     * Shared between getView and updateIcon. updateIcon writes into the row that getView assigned
     * last, so calling it on its own changes that row's icon, not necessarily the row at the given
     * position.
     */
    ImageView storageIcon = null;
    /**
     * May be null. Each handler checks it before calling.
     */
    FileActionListener listener;


    /**
     * onPlayClick is also the open action for directories, the up entry and storage roots; see the
     * name click handler in getView.
     */
    public interface FileActionListener {
        void onPlayClick(int position);
        void onItemClick(int position);
        void onItemLongPress(View v,int position);
    }

    public FileAdapter(Context context, List<FileItem> items) {
        this.context = context;
        this.items = items;
    }


    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }


    /**
     * Type decides first: a directory becomes "F", the up entry "UP", and a storage root "SD" or
     * "HDD" by comparing its path with the extra and root storage paths. Any other type uses the
     * name's category. "F" and "UP" both end at folder_close. Example: a file whose name falls in
     * "smi" yields "S" and then img_smi.
     */
    public void updateIcon(int position){
        // Computed for every item, although only the final branch reads it.
        String category = AppUtils.getFileCategory(this.items.get(position).getName());


        String imgcode = "N";

        if (this.items.get(position).getType() == FileType.TYPE_DIR){
            imgcode = "F";
        }
        else if (this.items.get(position).getType() == FileType.TYPE_UP){
            imgcode = "UP";
        }
        else if (this.items.get(position).getType() == FileType.TYPE_STORAGE){
            // Both checks run. A path equal to both storage paths ends as "HDD" because that check
            // runs second, and a path matching neither keeps "N" and gets img_data.
            if (this.items.get(position).getPath().equals(NetFileApp.stringUtil.getExtraStoragePath())){
                imgcode = "SD";
            }
            if (this.items.get(position).getPath().equals(NetFileApp.stringUtil.getRootPath())){
                imgcode = "HDD";
            }

        }
        else {
            if (category.equals("movie")){
                imgcode = "M";
            }
            else if (category.equals("images")){
                imgcode = "P";
            }
            else if (category.equals("doc")) {
                imgcode = "D";
            }
            else if (category.equals("smi")){
                imgcode = "S";
            }
        }

        if (imgcode.equals("Y")){
            storageIcon.setImageResource(R.drawable.img_conts);
        } else if (imgcode.equals("A")){
            storageIcon.setImageResource(R.drawable.img_19);
        }else if (imgcode.equals("M")){
            storageIcon.setImageResource(R.drawable.img_movie);
        }
        else if (imgcode.equals("P")){
            storageIcon.setImageResource(R.drawable.img_image);
        }
        else if (imgcode.equals("D")){
            storageIcon.setImageResource(R.drawable.img_doc);
        }
        else if (imgcode.equals("S")){
            storageIcon.setImageResource(R.drawable.img_smi);
        }
        else if (imgcode.equals("F")){
            storageIcon.setImageResource(R.drawable.folder_close);
        }
        else if (imgcode.equals("SD")){
            storageIcon.setImageResource(R.drawable.icon_sd_32);
        }
        else if (imgcode.equals("HDD")){
            storageIcon.setImageResource(R.drawable.icon_hdd_32);
        }
        else if (imgcode.equals("UP")){
            storageIcon.setImageResource(R.drawable.folder_close);
        }
        else {
            storageIcon.setImageResource(R.drawable.img_data);
        }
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
        return position;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Ignores convertView and inflates a new row on every call, so no state from earlier rows
        // carries over.
        View itemView = View.inflate(this.context, R.layout.storageitem, null);

        ImageView checkSearch = itemView.findViewById(R.id.idChkSearch);
        // Also kept in the checkBox field, which ends up holding the last row built.
        this.checkBox = checkSearch;

        storageIcon = itemView.findViewById(R.id.idStoicon);

        ImageView thumbnail = itemView.findViewById(R.id.idThumbnail);
        ImageView newicon = itemView.findViewById(R.id.idNewicon);


        TextView name = itemView.findViewById(R.id.idFilename);
        TextView size = itemView.findViewById(R.id.idFilesize);

        Button playBtn = itemView.findViewById(R.id.idSearchPlay);


        name.setText(this.items.get(position).getName());

        // The badge and the thumbnail both start hidden. Only a new TYPE_FILE turns the badge back
        // on, and the thumbnail is never shown in this adapter.
        newicon.setVisibility(View.GONE);
        thumbnail.setVisibility(View.GONE);
        if (this.items.get(position).getType() == FileType.TYPE_FILE){
            // The size is passed to formatSizeInUnit with "GB" as the unit argument.
            size.setText(NetFileApp.stringUtil.formatSizeInUnit(this.items.get(position).getSize(),"GB"));
            size.setTextColor(Color.parseColor("#0073AA"));
            name.setTextColor(Color.parseColor("#455A64"));


            if(this.items.get(position).isNew()){
                newicon.setVisibility(View.VISIBLE);
            }
        }
        else if (this.items.get(position).getType() == FileType.TYPE_STORAGE){
            // Shows free space in parentheses followed by total space for the matching storage. A
            // storage path matching neither keeps the layout's default size text.
            if (this.items.get(position).getPath().equals(NetFileApp.stringUtil.getExtraStoragePath())){
                size.setText("("+NetFileApp.stringUtil.formatSizeInUnit(NetFileApp.stringUtil.getExtraFreeSpace(),"GB")+") "+NetFileApp.stringUtil.formatSizeInUnit(NetFileApp.stringUtil.getExtraTotalSpace(),"GB"));
            }
            else  if (this.items.get(position).getPath().equals(NetFileApp.stringUtil.getRootPath())){
                size.setText("("+NetFileApp.stringUtil.formatSizeInUnit(NetFileApp.stringUtil.getFreeSpace(),"GB")+") "+ NetFileApp.stringUtil.formatSizeInUnit(NetFileApp.stringUtil.getTotalSpace(),"GB"));
            }

            size.setTextColor(Color.parseColor("#C0C0C0"));
            name.setTextColor(Color.parseColor("#004080"));
            // Storage, directory and other rows hide the check image and play button. File rows
            // keep the visibility set in the layout.
            checkSearch.setVisibility(View.GONE);
            playBtn.setVisibility(View.GONE);
        }
        else if (this.items.get(position).getType() == FileType.TYPE_DIR){
            size.setText("DIR ("+this.items.get(position).getChildCount()+")");
            size.setTextColor(Color.parseColor("#C0C0C0"));
            name.setTextColor(Color.parseColor("#004080"));
            thumbnail.setVisibility(View.GONE);
            checkSearch.setVisibility(View.GONE);
            playBtn.setVisibility(View.GONE);
        }
        else {
            thumbnail.setVisibility(View.GONE);
            checkSearch.setVisibility(View.GONE);
            playBtn.setVisibility(View.GONE);


            size.setText("");
            size.setTextColor(Color.parseColor("#000000"));
            name.setTextColor(Color.parseColor("#455A64"));
        }

        // Set for every type, including rows where the check image is hidden.
        checkSearch.setImageResource(this.items.get(position).isChecked() ? R.drawable.ck_checked : R.drawable.ck_default);
        updateIcon(position);


        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){

                    // Tapping the name of a directory, the up entry or a storage root calls
                    // onPlayClick. Tapping any other row calls onItemClick.
                    if (items.get(position).getType() == FileType.TYPE_DIR || items.get(position).getType() == FileType.TYPE_UP || items.get(position).getType() == FileType.TYPE_STORAGE){
                        listener.onPlayClick(position);
                    }
                    else {
                        listener.onItemClick(position);
                    }
                }
            }
        });

        // Returning false leaves the long press unconsumed, so the view can still perform a normal
        // click after it.
        name.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongPress(v, position);
                }

                return false;
            }
        });


        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onPlayClick(position);
                }
            }
        });



        // Reports onItemClick, the same callback as a name tap on a plain file. This adapter never
        // changes the checked state itself.
        checkSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onItemClick(position);
                }

            }
        });


        return itemView;
    }
}
