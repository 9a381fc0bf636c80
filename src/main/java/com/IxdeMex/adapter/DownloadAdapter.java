/*
 * Backs a list of download rows from a list of DownloadItem. For each row, getView reuses or
 * inflates the downitem layout and fills in the name, save directory, status text, progress and
 * check image, then picks text colours and button visibility from the item's DownloadState. The
 * row icon is set by updateIcon, which draws into the shared iconView field, so getView must
 * assign iconView before calling it. Delete, row and play taps go by position to a
 * DownloadActionListener set with setListener, while the status button resets the item's state to
 * DOWN_READY itself.
 */
package com.IxdeMex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.IxdeMex.NetFileApp;
import com.IxdeMex.R;
import com.IxdeMex.util.AppUtils;

import java.util.List;

public class DownloadAdapter extends BaseAdapter {

    /**
     * Holds a reference to the caller's list. setItems swaps it, and every position used by
     * getView or a click handler indexes whichever list is current at that moment.
     */
    private List<DownloadItem> items;
    private Context context;
    /**
     * May be null. Every click handler checks it before calling, so taps that happen before
     * setListener is called do nothing.
     */
    DownloadActionListener listener;
    /**
     * Holds the icon of the row most recently bound by getView. updateIcon draws into this view,
     * whatever position it is given.
     */
    ImageView iconView;

    /**
     * Maps the item at position to a code and then to a drawable. A file id of "Y" takes priority
     * over the file type, each of the four handled types gets its own code, and any other type
     * keeps "N". Example: a TYPE_IMAGE item whose file id is not "Y" yields "P" and then
     * img_image.
     */
    public void updateIcon(int position){

        String imgcode = "N";
        if (this.items.get(position).getFileId().equals("Y")){
            imgcode = "Y";
        }
        else {
            switch (this.items.get(position).getFileType()) {
                case TYPE_MEDIA:
                    imgcode = "M";
                    break;
                case TYPE_IMAGE:
                    imgcode = "P";
                    break;
                case TYPE_DOC:
                    imgcode = "D";
                    break;
                case TYPE_SMI:
                    imgcode = "S";
                    break;
            }
        }

        if (imgcode.equals("Y")){
            iconView.setImageResource(R.drawable.img_conts);
        } else if (imgcode.equals("A")){
            iconView.setImageResource(R.drawable.img_19);
        }else if (imgcode.equals("M")){
            iconView.setImageResource(R.drawable.img_movie);
        }
        else if (imgcode.equals("P")){
            iconView.setImageResource(R.drawable.img_image);
        }
        else if (imgcode.equals("D")){
            iconView.setImageResource(R.drawable.img_doc);
        }
        else if (imgcode.equals("S")){
            iconView.setImageResource(R.drawable.img_smi);
        }
        else if (imgcode.equals("F")){
            iconView.setImageResource(R.drawable.folder_close);
        }
        else {
            iconView.setImageResource(R.drawable.img_data);
        }
    }


    /**
     * Keeps the context used to inflate rows. No listener is set until setListener is called.
     */
    public DownloadAdapter(Context context, List<DownloadItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(DownloadActionListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback receives only a row position, so the receiver has to read the item from the
     * same list this adapter currently holds.
     */
    public interface DownloadActionListener {
        void onDeleteClick(int position);
        void onPlayClick(int position);
        void onItemClick(int position);
    }


    /**
     * notifyDataSetChanged makes the list view ask for the count and the rows again, so the new
     * list is drawn.
     */
    public void setItems(List<DownloadItem> items) {
        this.items = items;
        notifyDataSetChanged();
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
        // The position doubles as the id, so an id follows the slot in the list, not the item.
        return position;
    }
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row keeps its old views. Because of this, every colour and visibility below
        // is set on each branch, so values from a previously bound item cannot show through.
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.downitem, null);
        }
        // With 5 items, a position of 5 or more returns the view without binding it.
        if (position >= this.getCount()) {
            return convertView;
        }

        TextView name = convertView.findViewById(R.id.download_name);
        TextView path = convertView.findViewById(R.id.save_path);
        TextView cur_text = convertView.findViewById(R.id.transinfo_txt);
        TextView speed_text = convertView.findViewById(R.id.idDowntype);
        ProgressBar per = convertView.findViewById(R.id.transinfo_progress);
        LinearLayout listLayout = convertView.findViewById(R.id.idDownitem);

        Button playBtn = convertView.findViewById(R.id.idPlay);

        // Assigned here because updateIcon at the end of this method draws into this field.
        iconView = convertView.findViewById(R.id.iddown_cpr);

        DownloadItem i = this.items.get(position);


        // When the file id is "Y", the label is the item's speed followed by a fixed suffix.
        // Otherwise it shows a fixed text.
        if (i.getFileId().equals("Y")){
            speed_text.setText(i.getSpeed()+" 코인");
        }else {
            speed_text.setText("비제휴");
        }

        name.setText(i.getFileName());
        path.setText(i.getSaveDir());
        cur_text.setText(i.getStatusText());
        per.setProgress(i.getPercent());


        ImageView img = convertView.findViewById(R.id.chkDownFile);
        // getActive picks the checked or unchecked image, and the image is made visible again on
        // every bind.
        img.setImageResource(i.getActive() ? R.drawable.ck_checked : R.drawable.ck_default);
        img.setVisibility(View.VISIBLE);
        // Tags the row view with the file name rather than with the position.
        convertView.setTag(i.getFileName());

        Button del_btn = convertView.findViewById(R.id.idBtnDel);


        // The play button shows only when all three hold: the global autoStart flag is on, the
        // lower-cased file name is in the "movie" category, and the state is DOWN_ING. Every other
        // combination hides it.
        if (NetFileApp.autoStart){
            String ext = AppUtils.getFileCategory(i.getFileName().toLowerCase());
            if (ext.equals("movie") && i.getState() == DownloadState.DOWN_ING){
                playBtn.setVisibility(View.VISIBLE);
            }
            else {
                playBtn.setVisibility(View.GONE);
            }
        }else {
            playBtn.setVisibility(View.GONE);
        }

        Button status_btn = convertView.findViewById(R.id.idBtnStatus);

        // Any of the listed error states gets its own colour for the status text, a grey name, and
        // the visible status button. Tapping that button resets the state.
        if (i.getState() == DownloadState.DOWN_ERROR || i.getState() == DownloadState.DOWN_SOCK_CREAT_ERROE
                || i.getState() == DownloadState.DOWN_SOCK_ERROR   || i.getState() == DownloadState.DOWN_MYFOLDER_LOGIN_ERROR || i.getState() == DownloadState.DOWN_SERVER_ERROR
                || i.getState() == DownloadState.DOWN_ERROR1  || i.getState() == DownloadState.DOWN_ERROR2 || i.getState() == DownloadState.DOWN_ERROR3
                || i.getState() ==  DownloadState.DOWN_ERROR4 || i.getState() == DownloadState.DOWN_ERROR5 || i.getState() == DownloadState.DOWN_ERROR6
                || i.getState() == DownloadState.DOWN_ERROR7 || i.getState() == DownloadState.DOWN_ERROR8 || i.getState() == DownloadState.DOWN_ERROR9
                || i.getState() == DownloadState.DOWN_WRITE_ERROR  || i.getState() == DownloadState.DOWN_EXPIRE_ERROR || i.getState() == DownloadState.DOWN_ID_ERROR
                || i.getState() == DownloadState.DOWN_COIN_ERROR || i.getState() == DownloadState.DOWN_ERROR_STORAGEFREE || i.getState() == DownloadState.DOWN_PERMISSION
                || i.getState() == DownloadState.DOWN_DOWNCNT_ERROR || i.getState() == DownloadState.DOWN_DOWNDATE_ERROR || i.getState() == DownloadState.DOWN_UNKNOWN_ERROR
                || i.getState() == DownloadState.DOWN_ETC){
            speed_text.setTextColor(Color.parseColor("#004080"));
            cur_text.setTextColor(Color.parseColor("#F14F3D"));
            name.setTextColor(Color.parseColor("#8e8e8e"));

            status_btn.setVisibility(View.VISIBLE);

        }else {
            // Active rows and DOWN_READY2 rows use one colour for all three texts and hide the
            // status button.
            if (i.getState() == DownloadState.DOWN_ING || i.getState() == DownloadState.DOWN_READY2){
                speed_text.setTextColor( Color.parseColor("#004080"));
                name.setTextColor(Color.parseColor("#004080"));
                cur_text.setTextColor(Color.parseColor("#004080"));
                status_btn.setVisibility(View.GONE);
            }else {
                // A queued row's colours depend on whether the session for its mode is logged in.
                // Mode "1" needs loggedIn, mode "0" needs webLoggedIn, and any other mode always
                // gets the lighter colours.
                if (i.getState() == DownloadState.DOWN_READY){
                    // && binds tighter than ||, so this reads (loggedIn and mode "1") or
                    // (webLoggedIn and mode "0").
                    if(NetFileApp.loggedIn && i.getMode().equals("1") || NetFileApp.webLoggedIn && i.getMode().equals("0")){
                        speed_text.setTextColor( Color.parseColor("#004080"));
                        name.setTextColor(Color.parseColor("#8E8E8E"));
                        cur_text.setTextColor(Color.parseColor("#8E8E8E"));
                    }
                    else {
                        speed_text.setTextColor(Color.parseColor("#FF4080"));
                        name.setTextColor(Color.parseColor("#C0C0C0"));
                        cur_text.setTextColor(Color.parseColor("#C0C0C0"));
                    }
                    status_btn.setVisibility(View.GONE);
                } else {
                    // Finished, stopped and other rows: the plain look, without the error button.
                    speed_text.setTextColor(Color.parseColor("#004080"));
                    name.setTextColor(Color.parseColor("#8E8E8E"));
                    cur_text.setTextColor(Color.parseColor("#8E8E8E"));
                    status_btn.setVisibility(View.GONE);
                }
            }
        }

        // Runs after iconView was set above, so the icon lands in this row.
        updateIcon(position);
        // The listener field is read at tap time, not at bind time, so a listener set after the
        // rows were drawn still gets the tap.
        del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onDeleteClick(position);
                }
            }
        });

        // Bypasses the listener. It marks the item DOWN_READY in place and hides the button, but
        // it does not call notifyDataSetChanged, so the colours change only on the next redraw.
        status_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is the button itself, and findViewById checks the view it is
                // called on first, so this returns the same button.
                Button btn = view.findViewById(R.id.idBtnStatus);
                // Reads the list at tap time. If setItems has replaced it since, the captured
                // position refers to the new list.
                DownloadItem item = items.get(position);
                item.setState(DownloadState.DOWN_READY);
                btn.setVisibility(View.GONE);
            }
        });

        // A tap anywhere on the row layout reports onItemClick for this position.
        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPlayClick(position);
                }
            }
        });

        return convertView;
    }
}
