/*
 * Feeds history items to a list. Each row shows title, path, date, a check icon, a type icon and
 * page or byte progress, and forwards clicks to a HistoryListener with the row position. The title
 * and check icon report onItemClick, and the play button reports onPlayClick. The type icon goes
 * through the shared iconView field, which getView points at the current row before calling
 * updateIcon.
 */
package com.IxdeMex.comic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.IxdeMex.NetFileApp;
import com.IxdeMex.R;
import com.IxdeMex.adapter.DownloadListener;
import com.IxdeMex.util.AppUtils;

import java.util.List;

public class PageListAdapter extends BaseAdapter {
	
    private Context context;
    private List<HistoryItem> items;
    /**
     * Icon of the row most recently built by getView; updateIcon writes here, so it only matches a
     * row right after getView assigns it.
     */
    ImageView iconView = null;		
    
    public PageListAdapter(Context context, List<HistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    HistoryListener listener;
    public interface HistoryListener {
        void onItemClick(int position);
        void onPlayClick(int position);
    }
    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }
    
	/**
	 * Maps the title's file category to a letter and the letter to a drawable; categories other
	 * than movie, images, doc and smi get the generic data icon.
	 */
	public void updateIcon(int position ){
		final String fileName = items.get(position).getTitle();
		String fileCat = AppUtils.getFileCategory(fileName);
		String typeCheck;
		if (fileCat.equals("movie")) {
			typeCheck = "M";
		} else if (fileCat.equals("images")) {
			typeCheck = "P";
		} else if (fileCat.equals("doc")) {
			typeCheck = "D";
		} else if (fileCat.equals("smi")) {
			typeCheck = "S";
		} else {
			typeCheck = "N";
		}
		if (typeCheck.equals("Y")) {
			iconView.setImageResource(R.drawable.img_conts);
		} else if (typeCheck.equals("A")){
			iconView.setImageResource(R.drawable.img_19);
		} else if (typeCheck.equals("M")){
			iconView.setImageResource(R.drawable.img_movie);
		} else if (typeCheck.equals("P")){
			iconView.setImageResource(R.drawable.img_image);
		} else if (typeCheck.equals("D")){		
			iconView.setImageResource(R.drawable.img_doc);
		} else if (typeCheck.equals("S")){	
			iconView.setImageResource(R.drawable.img_smi);		
		} else if (typeCheck.equals("F")){
			iconView.setImageResource(R.drawable.folder_close);						
		} else {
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
        // The position serves as the id, so ids follow list order.
        return position; 
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// A new row is inflated on every call, so nothing from convertView carries over.
    	View view = View.inflate(context, R.layout.history_item, null); // 직접생성

        ImageView chkView = view.findViewById(R.id.id_hisChk);
        TextView titleView = view.findViewById(R.id.id_hisFilename);
        TextView pageInfoView = view.findViewById(R.id.id_hisPageinfo);
        TextView pathView = view.findViewById(R.id.id_hisPath);
        TextView regView = view.findViewById(R.id.id_hisReg);
        Button playBtn = view.findViewById(R.id.idHisPlay);    
        iconView = view.findViewById(R.id.idHisicon);    
        titleView.setText(items.get(position).getTitle());

        String strPageInfo="";
	    // For zip items, currentPage 4 of 20 gives "(5/20)" above "page". Text items show used,
	    // then total size in GB; other types show nothing.
	    if (DownloadListener.fromCategory(items.get(position).getType()) == DownloadListener.TYPE_ZIP){
        	strPageInfo = "(" + (items.get(position).getCurrentPage()+1) + "/" + items.get(position).getPageCount() + ")\npage";
	    } else if (DownloadListener.fromCategory(items.get(position).getType()) == DownloadListener.TYPE_TXT){
        	strPageInfo = NetFileApp.stringUtil.formatSizeInUnit(items.get(position).getUsedBytes(), "GB") 
        			+ "\n(" + NetFileApp.stringUtil.formatSizeInUnit(items.get(position).getTotalBytes(), "GB")+")";
	    }
        pageInfoView.setText(strPageInfo);
        pathView.setText(items.get(position).getPath());
        regView.setText(items.get(position).getRegDate());
        
    	if(items.get(position).isChecked()){
    		chkView.setImageResource(R.drawable.ck_checked);
    	} else {
    		chkView.setImageResource(R.drawable.ck_default);
    	}
    	
		updateIcon(position);

        // position is captured per row, so each listener reports its own row.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped until setListener is called.
                if (listener != null) listener.onPlayClick(position);
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(position);
            }
        });
        
        chkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(position);
            }
        });
        
        return view;
    }
}
