/*
 * Adapts a list of FileEntry items to rows of the file_item layout, choosing an icon for each
 * entry and showing size, price or a greyed-out state according to the entry's flag. getView sets
 * the shared view fields for the row being built and then calls updateIcon, which reads those same
 * fields. updateIcon must therefore run only after getView has set them.
 */
package com.IxdeMex.login;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.IxdeMex.R;
import com.IxdeMex.util.AppUtils;

import java.util.List;

public class FileListAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference, not a copy.
     */
    private List<FileEntry> items;
    private Context context;

    /**
     * These fields point at the views of the row most recently built by getView; they are not kept
     * per row.
     */
    ImageView checkBox;
    TextView nameView;
    TextView sizeView;
    TextView priceView;
    ImageView iconView;

    public FileListAdapter(Context context, List<FileEntry> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Folders map to F, and entries with flag Y map to Y. Other files map by the category of their
     * name, so a name that AppUtils files under images gets P. Unknown categories fall back to N
     * and the generic data icon.
     */
    public void updateIcon(int position){
        String fileCategory;
        String category;

        if(items.get(position).isFolder()){
            category = "F";
        }
        else if(items.get(position).getFlag().equals("Y")){
            category = "Y";
        }
        else{
            fileCategory = AppUtils.getFileCategory(items.get(position).getName());
            if(fileCategory.equals("movie")){
                category = "M";
            }
            else if(fileCategory.equals("images")){
                category = "P";
            }
            else if(fileCategory.equals("doc")){
                category = "D";
            }
            else if(fileCategory.equals("smi")){
                category = "S";
            }
            else{
                category = "N";
            }
        }

        if(category.equals("Y")){
            iconView.setImageResource(R.drawable.img_conts);
        }
        else if(category.equals("A")){
            iconView.setImageResource(R.drawable.img_19);
        }
        else if(category.equals("M")){
            iconView.setImageResource(R.drawable.img_movie);
        }
        else if(category.equals("P")){
            iconView.setImageResource(R.drawable.img_image);
        }
        else if(category.equals("D")){
            iconView.setImageResource(R.drawable.img_doc);
        }
        else if(category.equals("S")){
            iconView.setImageResource(R.drawable.img_smi);
        }
        else if(category.equals("F")){
            // Folder rows also blank the size text.
            iconView.setImageResource(R.drawable.folder_close);
            sizeView.setText("");
        }
        else{
            iconView.setImageResource(R.drawable.img_data);
        }
    }

    @Override
	public int getCount() {
        return items.size();
    }

    @Override
	public Object getItem(int position) {
        return items.get(position);
    }

    @Override
	public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used, so each row starts from
        // the layout's defaults.
        View view = View.inflate(context, R.layout.file_item, null);

        nameView = (TextView) view.findViewById(R.id.filename);
        sizeView = (TextView) view.findViewById(R.id.filesize);
        checkBox = (ImageView) view.findViewById(R.id.checkBox);

        // 코인 보여주기
        priceView = (TextView) view.findViewById(R.id.id_price);

        nameView.setText(items.get(position).getName());

        iconView = (ImageView) view.findViewById(R.id.icon);
        updateIcon(position);

        // Flag X greys the name and price, hides the size and shows a fixed label. Flag Y shows
        // the price in coins, and any other flag hides the price.
        if (!items.get(position).isFolder()) {
            if(items.get(position).getFlag().equals("X")) {
                sizeView.setVisibility(View.GONE);
                nameView.setTextColor(Color.parseColor("#808080"));
                priceView.setTextColor(Color.parseColor("#808080"));
                priceView.setText("다운불가");
            }
            else {
                if(items.get(position).getFlag().equals("Y")) {
                    priceView.setText(items.get(position).getPrice()+" coin");
                }
                else {
                    priceView.setVisibility(View.GONE);
                }

                sizeView.setText(AppUtils.formatFileSize(items.get(position).getSize()));
            }

        } else {
            // Folder rows show no checkbox, price or size.
            checkBox.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
            sizeView.setVisibility(View.GONE);
        }

        // The checkbox image follows isChecked even on rows where the checkbox is hidden.
        if (items.get(position).isChecked()) {
        	checkBox.setImageResource(R.drawable.ck_checked);
        } else {
        	checkBox.setImageResource(R.drawable.ck_default);
        }
        
        return view;
    }
}
