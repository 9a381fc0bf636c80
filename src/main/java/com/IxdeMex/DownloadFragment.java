/*
 * Shows the persisted download list, lets the user check, delete, open and download entries, and
 * reports progress and connection status. Rows live in a DownloadListDatabase and are mirrored in
 * the static items list, which other classes also read. A ReentrantLock, a Condition and the state
 * field make list operations (state 1) and an outside exclusive hold taken through
 * beginExclusive/endExclusive (state 2) wait for each other. Timer tasks, a deletion worker thread
 * and other classes send numbered messages to handler, and its switch does every view update for
 * them. The download button starts or stops the download service, a one-second refresh timer and
 * the NetFileApp.downloading flag.
 */
package com.IxdeMex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.IxdeMex.adapter.DownloadAdapter;
import com.IxdeMex.adapter.DownloadItem;
import com.IxdeMex.adapter.DownloadListener;
import com.IxdeMex.adapter.DownloadState;
import com.IxdeMex.util.AppUtils;
import com.IxdeMex.util.DownloadListDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The adapter calls back here for checkbox toggles, per-row delete and open, and the support
 * library delivers permission results here.
 */
public class DownloadFragment extends Fragment implements DownloadAdapter.DownloadActionListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set in onCreateView; used as the context for toasts, dialogs, permission checks and the
     * database.
     */
    private Activity activity;

    private Button selectButton;
    private Button deleteButton;
    private Button stopButton;
    private ListView listView;
    private DownloadAdapter adapter;
    /**
     * Static and shared with other classes. It is replaced on each onCreateView, so a reference
     * kept elsewhere can point at an old list.
     */
    public static List<DownloadItem> items;
    /**
     * Scratch list that loadList fills from the store and then copies into items one entry at a
     * time.
     */
    private List<DownloadItem>newItems;

    /**
     * Only the lock guards state and waiting, and the condition is where a caller parks when the
     * other kind of holder is active. await releases the lock while parked.
     */
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    /**
     * Set just before each await so that wakeWaiters signals only when someone may be parked.
     */
    private boolean waiting = false;
    private int state = 0; // 0=idle, 1=held by a list operation, 2=held between beginExclusive and endExclusive

    /**
     * Created once in onCreateView. While it is null, addNewItem returns false and the delete
     * paths leave items in the list.
     */
    private DownloadListDatabase store = null;

    /**
     * Progress dialog for deleteChecked; showCheckDialog replaces it each time, and message 4005
     * updates it.
     */
    DownloadProgressDialog checkDialog = null;

    /**
     * refreshTimer drives RefreshTask every second while downloading; internetTimer drives
     * InternetCheckTask after message 4011 reports a lost connection.
     */
    Timer refreshTimer = null;
    Timer internetTimer = null;

    /**
     * Static so the static flags and handler case 4001 can reach it; shown when the connection is
     * lost and hidden once internetOk is true again.
     */
    static TextView statusText;

    /**
     * Set on each onCreateView; the deletion worker and the dialog builders reach the fragment
     * through it.
     */
    public static DownloadFragment instance;

    /**
     * Cleared by message 4011 and set again by InternetCheckTask on success or by
     * stopInternetTimer.
     */
    public static boolean internetOk = true;
    /**
     * Number of dots appended to the waiting text; cycles through 0 to 4.
     */
    static int dotCount;

    public ProgressDialog waitDialog;

    public DownloadFragment() {

    }

    /**
     * Counts list entries with the same save dir and file name and, if there are any, puts
     * "(count)" before the extension. For example, with two matches "a.txt" becomes "a(2).txt".
     * Only the name as given is compared, so an existing "a(1).txt" is not counted.
     */
    private String uniqueName(String saveDir, String fileName) {
        int count = 0;
        for (DownloadItem it : items) {
            if (it.getFileName().equals(fileName) && it.getSaveDir().equals(saveDir))
                count++;
        }
        if (count > 0) {
            fileName = NetFileApp.stringUtil.stripExtension(fileName) + "(" + count + ")." + NetFileApp.stringUtil.getFileExtension(fileName);
        }
        return fileName;
    }

    /**
     * Matches on the physical file name alone; the userId argument is not read.
     */
    private boolean containsPath(String physPath, String userId) {
        for (DownloadItem item : items) {
            if (item.getPhysFileName().equals(physPath))
                return true;
        }
        return false;
    }

    /**
     * Works as a toggle: if any entry was unchecked, all end up checked; if every entry was
     * already checked (or the list is empty), all are unchecked. For example, with three entries
     * and one unchecked, one press checks all three and a second press clears all three.
     */
    private void selectAll() {
        int sel = 0;
        for (int i=0; i<items.size(); i++) {
            if(!items.get(i).getActive())
                sel++;
            items.get(i).setActive(true);
        }
        if(sel == 0) {
            for (int i=0; i<items.size(); i++) {
                items.get(i).setActive(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * file must be the full "saveDir/fileName" path. Returns true when a matching entry is in
     * DOWN_ING or DOWN_READY2, and false when there is no match or the wait is interrupted. It
     * holds the list in state 1 for the scan.
     */
    public boolean isItemDownloading(String file) {
        lock.lock();
        try {
            if (state == 2) {
                waiting = true;
                condition.await();
            }
            state = 1;

            for(int i =0;i<items.size();i++){
                if((items.get(i).getState() == DownloadState.DOWN_ING || items.get(i).getState() == DownloadState.DOWN_READY2)
                        && (items.get(i).getSaveDir() + "/" + items.get(i).getFileName()).equals(file)){
                    return true;
                }
            }
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally block runs on both return paths, so state goes back to idle and any
            // waiters are woken before the lock is released.
            wakeWaiters();
            state = 0;
            lock.unlock();
        }
    }



    /**
     * Drops every DOWN_SUCCESS entry from the store and from items. If an exclusive hold is marked
     * at entry, it returns at once without taking the lock, and the adapter is not refreshed.
     */
    public void removeFinishedItems() {
        if (state == 2) {
            return;
        }

        lock.lock();
        try {
            if (state == 2) {
                waiting = true;
                Log.e("down del : ", "await");
                condition.await();
            }
            state = 1;

            // The loop walks from the end so that removing index i does not shift entries it has
            // not visited yet.
            for (int i = DownloadFragment.items.size() - 1; i >= 0; i--) {
                if (DownloadFragment.items.get(i).getState() == DownloadState.DOWN_SUCCESS) {
                    // Entries are removed from the list only after their store row is deleted, so
                    // with no store, finished entries stay listed.
                    if (store != null) {
                        store.deleteItem(DownloadFragment.items.get(i).getMode(), DownloadFragment.items.get(i).getPhysFileName(),
                                DownloadFragment.items.get(i).getFileName(), DownloadFragment.items.get(i).getSaveDir()
                                , DownloadFragment.items.get(i).getUserId());
                        synchronized (items) {
                            DownloadFragment.items.remove(i);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            wakeWaiters();
            state = 0;
            lock.unlock();
        }

        // The adapter is rebound after the lock is released, so list views are not touched while
        // the lock is held.
        adapter.setItems(DownloadFragment.items);
        Log.e("down del : " , "del end");
    }

    /**
     * waiting is cleared before signalAll, so a caller that parks later must set it again to be
     * woken.
     */
    void wakeWaiters() {
        // lock을 잡고 호출해야 함(호출부에서 보장)
        if (waiting) {
            waiting = false;
            condition.signalAll();
        }
    }

    /**
     * Rebinds the adapter to the current static list; used by case 4002 after a deletion worker
     * finishes.
     */
    public void refreshList() {
        adapter.setItems(items);
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            String status = "";
            switch (msg.what) {
                // The text gets dotCount dots and then the count advances, so successive ticks
                // show 0, 1, 2, 3, 4, 0… dots. Once internetOk is true, the same tick hides the
                // text.
                case 4001:
                    status = "인터넷 연결대기";
                    if(NetFileApp.wifiOnly) status += "(WiFi 체크중)";
                    for(int i = 0; i < dotCount; i++){
                        status += ".";
                    }
                    dotCount++;
                    if(dotCount > 4) dotCount = 0;
                    statusText.setText(status);
                    if(internetOk) statusText.setVisibility(View.GONE);
                    break;
                // Sent by the deletion worker after it releases the lock; it rebinds the adapter
                // from the copy that deleteChecked showed back to the live list.
                case 4002:
                    dismissWaitDialog();
                    refreshList();
                    break;
                case 4003:
                    loadList(NetFileApp.loginId);
                    break;
                case 4004:
                    clearList();
                    break;
                // arg1 is the 1-based count of entries deleted so far and obj is the name of the
                // current file. checkDialog must already be shown, because its views are created
                // in onCreate.
                case 4005:
                    int curVal = msg.arg1;
                    String filename = (String)msg.obj;
                    checkDialog.updateProgress(curVal, filename);
                    break;
                // Sent every second by RefreshTask so state changes made elsewhere show in the
                // list.
                case 4006:
                    adapter.setItems(items);
                    break;
                case 4007:
                    // Starts an automatic download by running the download button's own click
                    // handler. This happens only when auto-download is on, no download is running
                    // and the app login is active.
                    if(NetFileApp.autoDown && !NetFileApp.downloading){
                        if(NetFileApp.loggedIn) {
                            adapter.setItems(items);
                            stopButton.callOnClick();
                        }
                    }
                    break;
                // Download run finished: stops the service and resets the button. A toast is shown
                // only when the completion alert setting is on.
                case 4008:
                    NetFileApp.instance.stopDownloadService();
                    stopButton.setText("");
                    stopButton.setText("다운로드");
                    stopButton.setSelected(false);
                    NetFileApp.downloading = false;

                    if(NetFileApp.downAlram)
                    Toast.makeText(activity, "체크 항목, 다운로드 작업완료.", Toast.LENGTH_SHORT).show();
                    break;
                case 4009:
                    removeFinishedItems();
                    MainTabActivity.loginThread.requestRefresh();
                    break;
                // These three codes share the same stop-and-reset path; only the toast differs,
                // chosen by msg.what below.
                case 4010:
                case 4012:
                case 4013:
                    NetFileApp.instance.stopDownloadService();
                    stopButton.setText("");
                    stopButton.setText("다운로드");
                    stopButton.setSelected(false);
                    NetFileApp.downloading = false;

                    if (msg.what == 4010)
                        Toast.makeText(activity, "환경설정을 확인해 주세요.\nWIFI가 연결되지 않았습니다.", Toast.LENGTH_SHORT).show();
                    if (msg.what == 4012)
                        Toast.makeText(activity, "WEB 로그인을 해야합니다.", Toast.LENGTH_SHORT).show();
                    if (msg.what == 4013)
                        Toast.makeText(activity, "구름상자 로그인을 해야합니다.", Toast.LENGTH_SHORT).show();
                    break;
                // Connection lost: clears internetOk and starts the one-second InternetCheckTask
                // polling, which shows the status text.
                case 4011:
                    Toast.makeText(activity, "인터넷 연결이 끊겼습니다.", Toast.LENGTH_SHORT).show();
                    internetOk = false;
                    startInternetTimer();
                    break;
            }
        }
    };

    /* 새로운 다운도드목록 추가 */
    boolean addNewItem(String userId, String physFileName, String name, String length, String token,
                       String fileId, String speed, String saveDir, String saveDate, String extra, boolean active) {

        // '#' is removed from the name.
        name = name.replaceAll("#", "");

        // The file type comes from the category of the cleaned name and is stored as its code in
        // the database row.
        DownloadListener fileType = DownloadListener.fromCategory(AppUtils.getFileCategory(name));
        DownloadItem newItem = new DownloadItem(userId, physFileName, name, length, token, fileId, speed, saveDir, saveDate, extra, fileType);

        // An entry whose physical file name is already listed is rejected before anything is
        // written to the store.
        if(containsPath(physFileName,"1")) return false;

        // The renamed file name applies only to the in-memory entry; the store row below is saved
        // with the original name.
        newItem.setFileName(uniqueName(newItem.getSaveDir(), newItem.getFileName()));

        if (store != null) {
            // The mode "1" written here is what countCheckedFiles counts as a file entry, and what
            // loadList routes to addFileItem.
            store.saveItem("1", physFileName, name, userId, saveDir, saveDate, length, token, fileId, speed, extra, fileType.getCode());
        } else return false;

        // Adds to items under the same monitor the other add and remove paths use.
        synchronized (items) {
            return items.add(newItem);
        }

    }


    /**
     * Like addNewItem but with no duplicate check and no store write; loadList uses it to rebuild
     * entries from rows already in the store.
     */
    boolean addFileItem(String userId, String filePath, String name, String length, String token,
                        String fileId, String speed, String saveDir, String saveDate, String extra, boolean active) {

        name = name.replaceAll("#", "");

        DownloadListener fileType = DownloadListener.fromCategory(AppUtils.getFileCategory(name));
        DownloadItem item = new DownloadItem(userId, filePath, name, length, token, fileId, speed, saveDir, saveDate, extra, fileType);

        item.setFileName(uniqueName(item.getSaveDir(), item.getFileName()));

        synchronized (items) {
            return items.add(item);

        }
    }

    /**
     * Builds a folder entry with the shorter DownloadItem constructor. Here '#' is stripped from
     * physFileName, and that string also decides the file type.
     */
    boolean addFolderItem(String name, String filePath, String saveDir, String physFileName,
                          String saveDate, String userId, String extra) {
        physFileName = physFileName.replaceAll("#", "");
        DownloadListener fileType = DownloadListener.fromCategory(AppUtils.getFileCategory(physFileName));
        DownloadItem item = new DownloadItem(userId, name, filePath, physFileName, saveDir, saveDate, extra, fileType);
        item.setFileName(uniqueName(item.getSaveDir(), item.getFileName()));

        synchronized (items) {
            return items.add(item);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    // Takes the lock and keeps it until endExclusive()
    void beginExclusive() {
        lock.lock();
        try {
            if (state == 1) {
                waiting = true;
                condition.await();
            }
            state = 2;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the thread that called beginExclusive, because ReentrantLock.unlock from any
     * other thread throws IllegalMonitorStateException.
     */
    void endExclusive() {
        wakeWaiters();
        state = 0; // idle
        lock.unlock();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final android.view.View fragView = inflater.inflate(R.layout.activity_download, container, false);
        // Set before any button handler can run, because those handlers and the dialog builders
        // use instance.getActivity().
        instance = this;
        activity = getActivity();

        selectButton = (Button)fragView.findViewById(R.id.idListSel);
        deleteButton = (Button)fragView.findViewById(R.id.idListDel);
        stopButton = (Button)fragView.findViewById(R.id.idDownStop);
        statusText = (TextView) fragView.findViewById(R.id.idTextInternet);


        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        statusText.setVisibility(View.GONE);


        // Permissions are checked before the store is created and before the list exists.
        checkPermissions();

        if (store == null) {
            store = new DownloadListDatabase(activity);
        }

        listView = (ListView)fragView.findViewById(R.id.idDownlist);
        TextView tv = (TextView)fragView.findViewById(R.id.idDownlistMsg);
        listView.setEmptyView(tv);
        tv.setVisibility(View.VISIBLE);

        // Each view creation starts a new empty static list, and the adapter is bound to that
        // instance. Entries appear only after loadList runs through message 4003.
        items = new ArrayList<>();
        adapter = new DownloadAdapter(activity, items);
        adapter.setListener(this);
        listView.setAdapter(adapter);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checkbox changes are refused while NetFileApp.downloading is true; the delete
                // button below follows the same rule.
                if(NetFileApp.downloading) Toast.makeText(activity, "다운로드 중지 후 진행하세요.", Toast.LENGTH_SHORT).show();
                else selectAll();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetFileApp.downloading) Toast.makeText(activity, "다운로드 중에는 삭제할 수 없습니다.", Toast.LENGTH_SHORT).show();
                else deleteChecked(view);
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
                // The same button starts or stops downloads, depending on NetFileApp.downloading.
                if(!NetFileApp.downloading){
                    if(!(NetFileApp.webLoggedIn || NetFileApp.loggedIn)){
                        Toast.makeText(activity, "구름상자 로그인을 해야 합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // When wifiOnly is off and Wi-Fi is not enabled, a warning about mobile data
                    // charges is shown. The start continues regardless, because the dialog does
                    // not block.
                    if(!NetFileApp.wifiOnly) { //Wi-Fi 사용 체크
                        if (!AppUtils.isWifiEnabled(NetFileApp.appContext)) {
                            androidx.appcompat.app.AlertDialog.Builder alertReport = new androidx.appcompat.app.AlertDialog.Builder(instance.getActivity())
                                    .setIcon(R.drawable.icon_72x72)
                                    .setTitle(R.string.app_name)
                                    .setMessage("Wi-Fi에 연결되어 있지 않습니다.\n\n사용중인 요금제의 데이터량에서 차감되어 데이터 통화료가 발생 할 수 있습니다.")
                                    .setPositiveButton("확인", null);
                            androidx.appcompat.app.AlertDialog myDialog = alertReport.create();
                            myDialog.show();
                        }
                    }


                        // Mode "0" items need web login and mode "1" items need app login, as
                        // checked below.
                        int checkedFolders = countCheckedFolders();
                        int checkedFiles = countCheckedFiles();
                        // The offer to reset entries to the waiting state appears when some
                        // checked entry is not DOWN_READY. The dialog does not block, so the
                        // checks below run before the user answers.
                        if(hasActiveChecked()) {
                            androidx.appcompat.app.AlertDialog.Builder alertReport = new androidx.appcompat.app.AlertDialog.Builder(instance.getActivity())
                                    .setIcon(R.drawable.icon_72x72)
                                    .setTitle(R.string.app_name)
                                    .setMessage("대기 전환 가능 목록이 있습니다.\n대기 전환 하시겠습니까?")
                                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            resumeChecked();
                                        }
                                    })
                                    .setNegativeButton("취소", null);
                            androidx.appcompat.app.AlertDialog myDialog = alertReport.create();
                            myDialog.show();
                        }
                        // Folders alone need the web login, and files alone need the app login. A
                        // mixed selection passes both checks.
                        if(!NetFileApp.webLoggedIn && checkedFolders > 0 && checkedFiles == 0){
                            Toast.makeText(activity, "WEB 로그인을 해야 합니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(!NetFileApp.loggedIn && checkedFolders == 0 && checkedFiles > 0){
                            Toast.makeText(activity, "구름상자 로그인을 해야 합니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    // Only the kinds the current logins allow are counted. For example, with only
                    // the web login, no checked folders triggers the toast even when files are
                    // checked; with both logins, it triggers only when nothing is checked.
                    if((NetFileApp.webLoggedIn && NetFileApp.loggedIn && checkedFolders <= 0 && checkedFiles<=0) ||
                            (NetFileApp.webLoggedIn && !NetFileApp.loggedIn && checkedFolders<=0) ||
                            (!NetFileApp.webLoggedIn && NetFileApp.loggedIn && checkedFiles<=0) ) {
                        Toast.makeText(activity, "체크된 항목이 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A stopped Timer cannot be reused, so the stop path below sets refreshTimer
                    // to null and the next start creates a new one here.
                    if (refreshTimer == null) {
                        refreshTimer = new Timer();
                    }

                    RefreshTask timerTask = new RefreshTask();
                    // First tick after one second, then every second, each posting 4006 through
                    // RefreshTask.
                    refreshTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
                    startDownloading();
                    NetFileApp.downloading = true;
                }else{
                    stopDownloading();
                    NetFileApp.downloading = false;
                    stopInternetTimer();
                    statusText.setVisibility(View.GONE);

                    // Timer.cancel ends the timer thread, and scheduling on a cancelled Timer
                    // throws IllegalStateException, hence the reset to null.
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                    }
                    refreshTimer = null;

                    adapter.setItems(items);


                        MainTabActivity.loginThread.requestRefresh();



                }

            }
        });

        return fragView;
    }



    /**
     * Handles the storage permission in three ways: if granted, it sets the flag; if denied before
     * with a rationale, it points the user to app settings; otherwise it asks with request code
     * 200. It then checks battery-optimization exemption, which can open a system screen on every
     * call while the app is not exempt.
     */
    public void checkPermissions(){
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            NetFileApp.storageGranted = true;
        }else if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            androidx.appcompat.app.AlertDialog.Builder alertReport = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                    .setTitle("알림").setMessage("저장소 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
                    .setNeutralButton("설정", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent appDetail = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            appDetail.setData(Uri.parse("package:" + getContext().getPackageName()));
                            startActivity(appDetail);
                        }
                    })
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    })
                    .setCancelable(false);
            androidx.appcompat.app.AlertDialog myDialog = alertReport.create();
            myDialog.show();

            Toast.makeText(activity, "파일을 저장하기 위해선 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
        }else {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            // Request code 200 is the one onRequestPermissionsResult acts on.
            requestPermissions(permissions,200);
        }

        PowerManager powerManager = (PowerManager) NetFileApp.appContext.getSystemService(Context.POWER_SERVICE);
        boolean isWhiteListing = false;
        // Below API 23 the check cannot run, so isWhiteListing stays false and the warning path
        // below runs on each call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isWhiteListing = powerManager.isIgnoringBatteryOptimizations(NetFileApp.appContext.getPackageName());
        }else{
            isWhiteListing = false;
        }

        if(!isWhiteListing) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Intent intBatt = new Intent();
                String packageName = NetFileApp.appContext.getPackageName();


                if (powerManager.isIgnoringBatteryOptimizations(packageName))
                    intBatt.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                else {
                    // Opens the system prompt that asks the user to exempt this package from
                    // battery optimization.
                    intBatt.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intBatt.setData(Uri.parse("package:" + packageName));
                }
                startActivity(intBatt);
            }else{
                Toast.makeText(NetFileApp.appContext, "안정적인 다운로드 환경을 위해서 하늘창고 구름상자 앱을 \"배터리 사용량 최적화\" 목록에서 제외해야 합니다.", Toast.LENGTH_SHORT).show();
                new AlertDialog.Builder(activity)
                        .setTitle("알림")
                        .setMessage("안정적인 다운로드 환경을 위해서 하늘창고 구름상자 앱을 \"배터리 사용량 최적화\" 목록에서 제외해야 합니다.")
                        .setNeutralButton("배터리 사용량 최적화 설정", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                    activity.startActivityForResult(intent,100);
                                } else {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_SETTINGS}, 100);
                                }
                            }
                        })
                        .setPositiveButton("닫기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                return;
                            }
                        }).setCancelable(false)
                        .create()
                        .show();
            }
        }


    }

    /**
     * True when some checked entry is in a state other than DOWN_READY, which are the entries the
     * start path offers to reset.
     */
    public boolean hasActiveChecked() {
        int n = items.size();

        for(int i=n-1; i>=0; i--) {
            if(items.get(i).getActive()) {
                if(items.get(i).getState() != DownloadState.DOWN_READY)
                    return true;
            }
        }
        return false;
    }

    /**
     * Counts checked entries with mode "1", the mode addNewItem stores.
     */
    public int countCheckedFiles() {
        int n = items.size();
        int s = 0;
        for(int i=n-1; i>=0; i--) {
            if(items.get(i).getActive()) {
                if(items.get(i).getMode().equals("1")){
                    s++;
                }
            }
        }
        return s;
    }

    /**
     * Counts checked entries with mode "0"; loadList rebuilds these through addFolderItem.
     */
    public int countCheckedFolders() {
        int n = items.size();
        int s = 0;
        for(int i=n-1; i>=0; i--) {
            if(items.get(i).getActive()) {
                if(items.get(i).getMode().equals("0")){
                    s++;
                }
            }
        }
        return s;
    }

    /**
     * Restricts only when wifiOnly is set; otherwise it always reports ready.
     */
    public boolean isWifiReady() {
        if(NetFileApp.wifiOnly) {
            if(!AppUtils.isWifiAvailable(activity)) return false;
            return true;
        }
        return true;
    }

    /**
     * Clears only the in-memory list; the store rows are kept, so loadList can restore them.
     */
    public void clearList() {
        items.clear();
        adapter.setItems(items);
        stopButton.setText("");
        stopButton.setText("다운로드");
        stopButton.setSelected(false);
    }

    /**
     * Rebuilds items from the store rows for userId. Mode "0" rows go through addFolderItem and
     * all others through addFileItem, and neither writes back to the store. The arguments are
     * positional: the stored fileId fills both the token and fileId slots, and extraInfo and speed
     * go into the speed and extra slots.
     */
    public void loadList(String userId){
        items.clear();
        adapter.setItems(items);
        newItems = new ArrayList<>();

        if (store != null) {
            store.loadItems(newItems, userId);
        }
        int len = newItems.size();
        for(int i=0;i<len;i++){
            if(newItems.get(i).getMode().equals("0")){
                addFolderItem(newItems.get(i).getPhysFileName(), "", newItems.get(i).getSaveDir(),
                        newItems.get(i).getFileName(), newItems.get(i).getSaveDate(), newItems.get(i).getUserId(),
                        newItems.get(i).getSpeed());
            }else{
                addFileItem(newItems.get(i).getUserId(), newItems.get(i).getPhysFileName(), newItems.get(i).getFileName(),
                        Long.toString(newItems.get(i).getTotalSize()), newItems.get(i).getFileId(), newItems.get(i).getFileId(),
                        newItems.get(i).getExtraInfo(), newItems.get(i).getSaveDir(), newItems.get(i).getSaveDate(),
                        newItems.get(i).getSpeed(), false);
            }
        }


        adapter.setItems(items);
    }

    /**
     * Resets every entry, checked or not, to DOWN_READY and clears its retry count. The adapter is
     * not refreshed here.
     */
    public void resumeChecked() {
        int n = items.size();

        for(int i=n-1; i>=0; i--) {
            items.get(i).setState(DownloadState.DOWN_READY);
            items.get(i).resetRetries();
        }
    }

    /**
     * Only the service and the button are handled here; the caller sets NetFileApp.downloading and
     * starts the refresh timer.
     */
    public void startDownloading() {
        NetFileApp.instance.startDownloadService();
        stopButton.setText("다운로드 중지");
        stopButton.setSelected(true);
    }

    public void stopDownloading() {
        NetFileApp.instance.stopDownloadService();
        stopButton.setText("다운로드");
        stopButton.setSelected(false);
    }

    /**
     * Each call schedules one more InternetCheckTask on the shared timer. The task is created on
     * the calling thread, which matters for its inner Handler.
     */
    public void startInternetTimer(){

        if (internetTimer == null) {
            internetTimer = new Timer();
        }
        statusText.setVisibility(View.VISIBLE);
        InternetCheckTask timerTask = new InternetCheckTask();
        internetTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    /**
     * Also called from inside InternetCheckTask on the timer thread; cancelling a Timer from its
     * own task is allowed.
     */
    public void stopInternetTimer(){
        internetOk = true;
        if(internetTimer != null)  internetTimer.cancel();
        internetTimer = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults[0] belongs to WRITE_EXTERNAL_STORAGE because it is first in the array
        // requested in checkPermissions.
        if(requestCode == 200){
            if(grantResults.length > 0){
                String permissionInfo = "SD Card 쓰기권한 ";
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) permissionInfo += "승인";
                else permissionInfo += "거부";
                Toast.makeText(activity, permissionInfo, Toast.LENGTH_SHORT).show();
            }

            // After either answer, the storage helper is reloaded, the save path is re-read and
            // message 7004 is sent to StorageSearchActivity's handler.
            NetFileApp.stringUtil.reload();
            NetFileApp.savePath = NetFileApp.prefStore.getSavePath();
            StorageSearchActivity.instance.messageHandler.sendEmptyMessage(7004);
        }


    }

    /**
     * Count-based progress dialog. Its views exist only after onCreate, which runs on show, so
     * setMax and setDialogTitle must be called before show and updateProgress only after it.
     */
    public class DownloadProgressDialog extends Dialog {

        int maxCount = 0;
        String title = "";
        TextView titleText = null;
        TextView msg = null;
        TextView countText = null;
        ProgressBar progressBar = null;
        Button closeButton = null;

        public DownloadProgressDialog(Context context) {
            super(context);
        }

        public void setMax(int num) {
            maxCount = num;
        }

        /**
         * Percent is computed with integer math as now*100/maxCount; for example, 3 of 8 gives 37.
         * Reaching maxCount dismisses the dialog, but the bar and text are still updated.
         */
        public void updateProgress(int now, String msg) {
            if(maxCount == now){
                closeButton.setVisibility(View.VISIBLE);
                dismiss();
            }

            int progress = now * 100 / maxCount;
            progressBar.setProgress(progress);
            this.msg.setText(msg);
            countText.setText(now + "/" + maxCount);
        }

        /**
         * Read only in onCreate, so a title set after show has no effect; an empty title keeps the
         * layout's own text.
         */
        public void setDialogTitle(String title)
        {
            this.title = title;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because Android rejects window features requested
            // after the content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.progress_layout);

            titleText = (TextView) findViewById(R.id.idProgress_title);
            msg = (TextView) findViewById(R.id.idProgress_text);
            countText = (TextView) findViewById(R.id.idProgress_bartext);
            progressBar = (ProgressBar) findViewById(R.id.idProgress_bar);
            closeButton = (Button) findViewById(R.id.idProgress_close);
            progressBar.setMax(100);
            if(!title.equals("")) titleText.setText(title);
            closeButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });
        }
    }


    /**
     * Always builds a new dialog, so progress from an earlier deletion is not carried over. The
     * title and max are set before show so onCreate picks them up.
     */
    public void showCheckDialog(int total){
        if (checkDialog == null) {
            checkDialog = new DownloadProgressDialog(activity);
        } else {
            checkDialog = null;
            checkDialog = new DownloadProgressDialog(activity);
        }
        checkDialog.setDialogTitle("체크 목록 삭제..");
        checkDialog.setMax(total);
        checkDialog.setCancelable(false);
        checkDialog.show();
    }

    @Override
    public void onItemClick(int index) {

        if(NetFileApp.downloading) {
            Toast.makeText(activity, "다운로드 중에는 체크박스를 선택 할 수 없습니다.", Toast.LENGTH_SHORT).show();
        }else{
            // index comes from the adapter and is used directly on the static list, which the
            // adapter is bound to.
            items.get(index).toggleActive();
            adapter.setItems(items);
        }
    }

    /**
     * Deletes one row from the store and then from the list under the list lock. With no store,
     * the entry stays.
     */
    @Override
    public void onDeleteClick(int index) {

        lock.lock();
        try {
            if (state == 2) {
                waiting = true;
                condition.await();
            }
            state = 1;

            if (store != null) {
                store.deleteItem(items.get(index).getMode(), items.get(index).getPhysFileName(), items.get(index).getFileName(), items.get(index).getSaveDir(), items.get(index).getUserId());

                synchronized (items) {
                    items.remove(index);
                }

                // If this signals, wakeWaiters in the finally block finds waiting already false
                // and does nothing.
                if(waiting){
                    waiting = false;
                    condition.signal();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            wakeWaiters();
            state = 0;
            lock.unlock();
        }


        adapter.setItems(items);
    }

    @Override
    public void onPlayClick(int index) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Other apps read the file through the content:// address FileProvider gives it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String uri = items.get(index).getSaveDir() + "/" + items.get(index).getFileName();
        String type = "application/*";

        if (AppUtils.getFileCategory(uri).equals("movie")) {
            File file = new File(uri);
            // With no dot in the name, lastIndexOf gives -1 and the whole name is used as the
            // extension.
            String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            // MimeTypeMap returns null for an unknown extension, and the intent is then sent with
            // a null type.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // With useKmPlayer set, the view intent is sent to that player alone.
            if(NetFileApp.useKmPlayer) {
                intent.setDataAndType(AppUtils.getContentUri(activity, file), type);
                intent.setPackage("com.kmplayer");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }else{
                intent.setDataAndType(AppUtils.getContentUri(activity, file), type);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        } else {
            intent.setDataAndType(AppUtils.getContentUri(activity, new File(uri)), type);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * Counts the checked entries for the dialog's maximum, then deletes them on a worker thread.
     */
    public void deleteChecked(View view) {
        int sel = 0;
        int n = items.size();
        for(int i=0; i<n; i++) {
            if(items.get(i).getActive()) sel ++;
        }

        if(sel == 0) {
            Toast.makeText(activity, "체크된 항목이 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        if(sel > 0){
            showCheckDialog(sel);
        }

        // Deletion runs off the UI thread because it holds the list lock and deletes rows from the
        // store. Progress goes back through handler messages. The list shows a copy meanwhile, and
        // 4002 gives it items again once the worker is done.
        adapter.setItems(new ArrayList<>(items));
        new Thread(new Runnable() {
            @Override
            public void run() {
                lock.lock();

                try {
                    if (state == 2) {
                        waiting = true;
                        condition.await();
                    }
                    state = 1;
                    int n1 = items.size();
                    int del = 0;
                    // Walks from the end so that removing index i keeps the lower indices valid.
                    for (int i = n1 - 1; i >= 0; i--) {
                        if (items.get(i).getActive()) {
                            del++;

                            // Progress is posted before the delete, so the dialog names the file
                            // being removed. del counts every checked entry, even when no store is
                            // present.
                            Message msg = Message.obtain(handler, 4005);
                            msg.arg1 = del;
                            msg.obj = items.get(i).getFileName();
                            handler.sendMessage(msg);
                            if (store != null) {
                                store.deleteItem(items.get(i).getMode(), items.get(i).getPhysFileName(), items.get(i).getFileName(), items.get(i).getSaveDir(), items.get(i).getUserId());
                                items.remove(i);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {

                    wakeWaiters();
                    state = 0;
                    lock.unlock();
                }

                // Posted after the lock is released; the short delay lets pending 4005 messages be
                // handled first.
                instance.handler.sendEmptyMessageDelayed(4002, 10);

                if(checkDialog != null) checkDialog.dismiss();
            }
        }).start();
    }


    @SuppressLint("RestrictedApi")
    public void dismissWaitDialog() {
        if (waitDialog != null) waitDialog.dismiss();
    }

    /**
     * Polls connectivity every second on the Timer thread, checking Wi-Fi when wifiOnly is set and
     * any network otherwise. On success it stops its own timer. Each run, including the last one,
     * posts 4001 to the fragment handler to update or hide the status text.
     */
    class InternetCheckTask extends TimerTask {
        /**
         * Bound to the thread that creates the task; startInternetTimer is reached from handler
         * case 4011.
         */
        private Handler handler = new Handler();
        public InternetCheckTask() {

        }

        @Override
        public void run() {

            boolean res = false;
            if(NetFileApp.wifiOnly){
                res = AppUtils.isWifiAvailable(NetFileApp.appContext);
            }else{
                res = AppUtils.isNetworkConnected(NetFileApp.appContext);
            }
            if(res) {
                internetOk = true;
                stopInternetTimer();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadFragment.this.handler.sendEmptyMessageDelayed(4001, 10);
                }
            });
        }
    }

    /**
     * Each tick posts 4006 to the fragment handler so the list is rebound every second while
     * downloading.
     */
    class RefreshTask extends TimerTask {
        private Handler handler = new Handler();
        public RefreshTask() {
        }

        @Override
        public void run() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadFragment.this.handler.sendEmptyMessage(4006);
                }
            });
        }
    }
}
