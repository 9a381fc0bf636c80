/*
 * Shows the saved history of opened files as a checkable list and opens or deletes the chosen
 * entries. loadHistory reads every entry from BookHistoryDatabase on a worker thread, holding the
 * lock, and deletes entries whose file is gone. It then posts the remaining rows as message 6001,
 * and handler copies them into items on the thread that created it. The adapter calls back into
 * onItemClick and onPlayClick. The select-all button toggles every check, and the delete button
 * confirms through a dialog before deleteSelected removes the checked rows from both the database
 * and the list. instance and historyDb are set in onCreateView and loadHistory, and the other
 * methods assume both have run.
 */
package com.IxdeMex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.IxdeMex.comic.HistoryItem;
import com.IxdeMex.comic.ComicInfo;
import com.IxdeMex.comic.PageListAdapter;
import com.IxdeMex.util.AppUtils;
import com.IxdeMex.util.BookHistoryDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HistoryActivity extends Fragment implements PageListAdapter.HistoryListener {
    /**
     * Static reference assigned in onCreateView; the methods here reach the hosting activity
     * through it rather than through this.
     */
    public static HistoryActivity instance;
    private ListView listView;
    private TextView emptyView;
    private TextView countText;
    /**
     * The adapter is built on this same list object, so it is refilled in place rather than
     * replaced, and every change is followed by notifyDataSetChanged.
     */
    private List<HistoryItem> items;
    private PageListAdapter adapter;
    private Button selectAllButton;
    private Button deleteButton;
    /**
     * Scratch buffer filled only inside the loader thread while the lock is held, then emptied at
     * the end.
     */
    private List<ComicInfo> historyEntries;
    /**
     * Created lazily by loadHistory; deleteSelected and onPlayClick dereference it, so they rely
     * on loadHistory having run first from onCreateView.
     */
    private BookHistoryDatabase historyDb=null;
    /**
     * Guards the history database between the loader thread and deleteSelected.
     */
    private Lock lock = new ReentrantLock();
    /**
     * A Handler built with no arguments delivers to the looper of the thread that constructed the
     * fragment. Only what 6001 is handled, and its obj must be the List<HistoryItem> built by the
     * loader; it also re-enables the list that loadHistory disabled.
     */
    public Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what == 6001) {
                items.clear();
                items.addAll((List<HistoryItem>) msg.obj);
                adapter.notifyDataSetChanged();
                countText.setText("총 " + items.size() + " 개");
                listView.setEnabled(true);
            }
        }
    };
    @Override
    public void onResume() {
        super.onResume();
    }
    // Selects every entry; if all were already selected, clears the selection instead
    private void selectAll()
    {
        // While checking everything, counts the rows that were unchecked. For example, with 3 rows
        // and 1 unchecked the count is 1 and all stay checked; with all 3 already checked the
        // count is 0 and the second loop clears them. An empty list leaves the count at 0 and
        // changes nothing.
        int numUnchecked =0;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isChecked())
                numUnchecked++;
            items.get(i).setChecked(true);
        }
        if (numUnchecked==0) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setChecked(false);
            }
        }
        adapter.notifyDataSetChanged();
    }
    void deleteSelected()
    {
        listView.setEnabled(false);
        int numRemoved =0;
        lock.lock();
        try {
            // Walks from the end so that remove(i) only shifts rows that were already visited;
            // removing index 1 of [a,b,c] moves c down, but c has already been checked.
            for (int i = items.size()-1; i >=0 ; i--) {
                if (items.get(i).isChecked()) {
                    // Each row is deleted from the database by its folder and file name, the same
                    // pair the loader uses.
                    historyDb.deleteHistory(items.get(i).getPath(),items.get(i).getTitle());
                    items.remove(i);
                    numRemoved++;
                }
            }
        }finally {
            lock.unlock();
        }
        adapter.notifyDataSetChanged();
        countText.setText("총 " + items.size() + " 개");
        listView.setEnabled(true);
        // The toast appears only when at least one checked row was removed; with nothing checked
        // the call just refreshes the list.
        if (numRemoved>0){
            Toast.makeText(HistoryActivity.instance.getActivity(), "선택 목록 삭제가 완료 되었습니다..", Toast.LENGTH_SHORT).show();
        }
    }
    public void loadHistory(){
        // The list is emptied and disabled at once, so old rows vanish and clicks are blocked
        // until the handler delivers the new rows.
        if (historyDb==null) historyDb = new BookHistoryDatabase(HistoryActivity.instance.getActivity());
            listView.setEnabled(false);
            items.clear();
            adapter.notifyDataSetChanged();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The rows are gathered here; the handler puts them into items on the main
                    // thread.
                    List<HistoryItem> rows = new ArrayList<HistoryItem>();
                    // When NetFileApp.historyView is false, nothing is read, and the empty rows
                    // list is still posted, which leaves the list empty but enabled again.
                    if (NetFileApp.historyView) {
                        lock.lock();
                        try {
                            // Two loads may overlap (the view's creation and the storage tab's
                            // resume both start one); each reads the rows whole, and its message
                            // replaces the shown ones.
                            historyEntries = new ArrayList<ComicInfo>();
                            historyDb.placeholder();
                            historyDb.loadAllHistory(historyEntries);
                            for (int i=0;i<historyEntries.size();i++) {
                                HistoryItem item = new HistoryItem();
                                // Maps ComicInfo fields onto the row: displayName becomes the
                                // title, folder the path, memo the registration date, name the
                                // type, fileSize the total bytes and modified the used bytes.
                                item.setTitle(historyEntries.get(i).displayName);
                                item.setPath(historyEntries.get(i).folder);
                                item.setRegDate(historyEntries.get(i).memo);
                                item.setCurrentPage(historyEntries.get(i).currentIndex);
                                item.setPageCount(historyEntries.get(i).pageCount);
                                item.setType(historyEntries.get(i).name);
                                item.setTotalBytes(historyEntries.get(i).fileSize);
                                item.setUsedBytes(historyEntries.get(i).modified);
                                // Entries whose file no longer exists are dropped from the history
                                if (!AppUtils.fileExists(historyEntries.get(i).folder+File.separator+historyEntries.get(i).displayName)){
                                    historyDb.deleteHistory(historyEntries.get(i).folder, historyEntries.get(i).displayName);
                                }else{
                                    rows.add(item);
                                }
                            }
                            // Only the temporary copy is cleared. rows keeps the rows that were
                            // loaded.
                            historyEntries.clear();
                        }finally {
                            lock.unlock();
                        }
                    }
                    // The message is always sent, even after an empty read, because the handler is
                    // what re-enables the list.
                    Message msg = handler.obtainMessage();
                    msg.what = 6001;
                    msg.obj = rows;
                    handler.sendMessage(msg);
                }
            }).start();
    }
    @Override
    public void onItemClick(int position) {
        // Only flips the row's check; opening the file goes through onPlayClick.
        items.get(position).toggleChecked();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayClick(int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Other apps read the file through the content:// address FileProvider gives it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The path is rebuilt from the row's folder and title. If the file is missing, loadHistory
        // reloads the list and drops that entry from the database as a side effect.
        String content=items.get(position).getPath()+"/"+items.get(position).getTitle();
        if (!AppUtils.fileExists(content)){
            loadHistory();
            Toast.makeText(HistoryActivity.instance.getActivity(), "파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The saved reading state comes from the database. If there is none, a fresh ComicInfo
        // carrying the category, name, folder and size is stored, so the viewers below can read
        // currentIndex without a null check.
        NetFileApp.pdfState = historyDb.findHistory(items.get(position).getPath(),items.get(position).getTitle());
        String category=AppUtils.getFileCategory(content);
        if (NetFileApp.pdfState==null){
            NetFileApp.pdfState = new ComicInfo();
            NetFileApp.pdfState.name=category;
            NetFileApp.pdfState.displayName=items.get(position).getTitle();
            NetFileApp.pdfState.folder=items.get(position).getPath();
            NetFileApp.pdfState.fileSize=items.get(position).getTotalBytes();
        }
        Intent cIntent;
        String type;
        if (category.equals("movie")) {
            File vfile = new File(content);
            // The MIME type is taken from the text after the last dot: for "clip.mp4", exIndex is
            // 4 and the extension is "mp4". With no dot, exIndex is -1 and the whole name is
            // looked up, and getMimeTypeFromExtension returns null for unknown extensions.
            int exIndex=vfile.getName().lastIndexOf(".");
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(vfile.getName().substring(exIndex+1));
            // Setting the package restricts the intent to that one player; if it is absent,
            // startActivity throws ActivityNotFoundException, which is caught below.
            if (NetFileApp.useKmPlayer) {
                intent.setDataAndType(AppUtils.getContentUri(getActivity(), vfile),type);
                intent.setPackage("com.kmplayer");
            }else intent.setDataAndType(AppUtils.getContentUri(getActivity(), vfile), type);
        }else if (category.equals("music")) {
            intent.setDataAndType(AppUtils.getContentUri(getActivity(), new File(content)),"audio/*");
        }else if (category.equals("zip")|| category.equals("images")){
            // Archives and image folders open in CommicActivity with request code 801, starting at
            // the saved page index.
            cIntent = new Intent(NetFileApp.appContext, CommicActivity.class);
            cIntent.putExtra("CONTENT",content);
            cIntent.putExtra("FILETYPE", category);
            cIntent.putExtra("READ_INDEX", NetFileApp.pdfState.currentIndex);
            cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(cIntent, 801);
            return;
        }else if (category.equals("text")&&items.get(position).getTotalBytes()<31457280L) {
            cIntent = new Intent(NetFileApp.appContext, TextviewActivity.class);
            cIntent.putExtra("CONTENT",content);
            cIntent.putExtra("READ_INDEX", NetFileApp.pdfState.currentIndex);
            cIntent.putExtra("READ_SIZE", NetFileApp.pdfState.modified);
            cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(cIntent);
            return;
        }else if (category.equals("pdf")){
            cIntent = new Intent(NetFileApp.appContext, PdfViewerActivity.class);
            cIntent.putExtra("CONTENT",content);
            cIntent.putExtra("READ_INDEX", NetFileApp.pdfState.currentIndex);
            cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(cIntent);
            return;
        }else intent.setDataAndType(AppUtils.getContentUri(getActivity(), new File(content)), "application/*");
        // If no installed app accepts the intent, the exception is caught and the tap does
        // nothing.
        try {
            startActivity(intent);
        }catch (ActivityNotFoundException e){
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_history, container, false);
        // Must be set before getActivity() is called below and before loadHistory, because both go through
        // instance.
        instance=this;
        countText=rootView.findViewById(R.id.idHisText);
        listView = rootView.findViewById(R.id.idHistoryList);
        emptyView = rootView.findViewById(R.id.idHisMsg);
        listView.setEmptyView(emptyView);

        selectAllButton = rootView.findViewById(R.id.idHisSilChk);
        deleteButton=rootView.findViewById(R.id.idHisSilDel);
        selectAllButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        // 데이터 초기화
        items = new ArrayList<>();
        adapter = new PageListAdapter(HistoryActivity.instance.getActivity(), items);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        loadHistory();
        return rootView;
    }
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Select-all acts at once, while delete first asks for confirmation through
            // showDeleteConfirm.
            switch (view.getId()) {
                case R.id.idHisSilChk:
                    selectAll();
                    break;
                case R.id.idHisSilDel:
                    showDeleteConfirm(HistoryActivity.instance.getContext(), "선택한 리스트를 히스토리 내역에서 삭제하시겠습니까?");
                    break;
                default:
                    break;
            }
        }
    };
    public void showDeleteConfirm(Context context, String msg){
        // Only the positive button runs deleteSelected; the negative button has no listener, so it
        // just dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.icon_16)
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteSelected();
                    }
                })
                .setNegativeButton("취소", null)
                .create();
        dialog.show();
    }
}
