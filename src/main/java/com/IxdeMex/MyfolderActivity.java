/*
 * Shows the user's remote folder listing in a fragment and lets the user browse into folders, step
 * back up, check files, queue them for download and delete them. Buttons and list taps post
 * numbered messages to the fragment's main-thread handler. The handler makes sure the shared
 * FileCommandThread in MainTabActivity is running, then asks it for a root list, a folder list or
 * a delete; listings come back as message 30030 and replace the list contents. Browsing keeps two
 * parallel stacks of folder ids and names plus the static currentFolderId, and every folder load
 * shows a progress dialog that a 30-second timer closes if nothing arrives. Queuing downloads runs
 * on a worker thread that adds checked entries to DownloadFragment and reports progress and a
 * final summary back through the same handler.
 */
package com.IxdeMex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.IxdeMex.login.FileCommandThread;
import com.IxdeMex.login.FileEntry;
import com.IxdeMex.login.FileListAdapter;
import com.IxdeMex.util.AppUtils;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class MyfolderActivity extends Fragment {

    /**
     * Public and static, so the fragment can be reached without holding a reference; onCreateView
     * sets it to the fragment whose view was built most recently.
     */
    public static MyfolderActivity instance = null;

    TextView emptyView = null;
    Button topButton = null;
    Button upButton = null;
    Button downloadButton = null;
    Button selectButton = null;
    Button deleteButton = null;
    ListView listView = null;

    /**
     * Backing list handed to the adapter in onCreateView. After that it is only cleared and
     * refilled, never replaced, so the adapter keeps showing this same list.
     */
    private ArrayList<FileEntry> items = null;
    private FileListAdapter adapter;

    /**
     * Parallel stacks: ids and display names are pushed and popped together, so position n in one
     * matches position n in the other. The top button and both logout paths reset them to a single
     * root entry.
     */
    Stack<String> folderIdStack = new Stack<String>();
    Stack<String> folderNameStack = new Stack<String>();

    /**
     * Static double-press flag. The first back press at the root sets it and posts message 4444,
     * which clears it 1500 ms later; a second press while it is still set closes the app.
     */
    private static boolean backPressPending = false;
    public ProgressDialog progressDialog = null;
    public ProgressDialog spareProgressDialog = null;

    /**
     * Posts message 3002 every 30 s while a progress dialog is up. dismissProgress cancels it and
     * drops the reference, so the next showProgress creates a new Timer.
     */
    Timer refreshTimer = null;

    /**
     * Static id of the folder now listed, where "0" is the root. Up navigation compares it with
     * the stack top, and message 3009 reloads it.
     */
    public static String currentFolderId = "0";

    /**
     * Written by the download worker thread and read by handler message 3001 on the main thread to
     * choose which toasts and dialogs to show. The delete thread resets them too.
     */
    int successCount = 0;
    int noticeCount = 0;
    int selectedCount = 0;
    boolean hasDuplicate = false;

    /**
     * Rebuilt by showDownloadProgress, updated by handler message 3004, and dismissed and cleared
     * in onStop.
     */
    DownloadProgressDialog downloadProgress = null;
    /**
     * Static so the inner dialogs and toasts can use the host activity; set again each time
     * onCreateView runs.
     */
    private static Activity hostActivity;

    public MyfolderActivity() {
        new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION);
            }
        };
    }

    /**
     * Called from message 3001 when at least one entry with flag "Y" was queued in the last run.
     */
    public void showNoticeDialog() {
        NoticeDialog noticeDialog = new NoticeDialog(hostActivity);
        if (!noticeDialog.isShowing())
            noticeDialog.show();
    }

    /**
     * Shown by message 3001 after items were queued, unless the guide's checkbox has stored the
     * choice to skip it. The dialog is not cancelable, so the user has to press one of its
     * buttons.
     */
    public void showGuideDialog() {
        GuideDialog guideDialog = new GuideDialog(hostActivity);
        guideDialog.setCancelable(false);
        if (!guideDialog.isShowing())
            guideDialog.show();
    }

    /**
     * The title and total must be set before show(), because the dialog reads them in its
     * onCreate. total is the number of checked entries, which downloadSelected keeps above zero,
     * so the percent division in updateProgress never divides by zero.
     */
    public void showDownloadProgress(int total) {
        if (downloadProgress == null) {
            downloadProgress = new DownloadProgressDialog(hostActivity);
        } else {
            downloadProgress = new DownloadProgressDialog(hostActivity);
        }
        downloadProgress.setDialogTitle("다운로드 목록 추가..");
        downloadProgress.setTotal(total);
        downloadProgress.setCancelable(false);
        if (!downloadProgress.isShowing())
            downloadProgress.show();
    }

    @Override
    public void onStop() {
        // Any download progress dialog is dismissed when the fragment stops; a later
        // showDownloadProgress call builds a new one.
        super.onStop();

        if (downloadProgress!=null) {
            downloadProgress.dismiss();
            downloadProgress = null;
        }
    }

    /**
     * Progress dialog for queuing downloads. It shows a title, the name of the last processed
     * entry, an "n/total" count and a bar from 0 to 100.
     */
    public class DownloadProgressDialog extends Dialog {
        int total = 0;
        String title = "";
        TextView titleView = null;
        TextView messageView = null;
        TextView countView = null;
        ProgressBar progressBar = null;
        Button closeButton = null;

        public DownloadProgressDialog(Context context) {
            super(context);
        }


        public void setTotal(int total) {
            this.total = total;
        }

        /**
         * Called on the main thread from message 3004, with count being how many checked entries
         * have been processed so far. The percent uses integer division: with total 8 and count 3,
         * 300 / 8 gives 37. When count reaches total, the close button is made visible and the
         * dialog is dismissed, and the remaining lines still update the views. The views exist
         * only after onCreate, so the dialog must already be shown.
         */
        public void updateProgress(int count, String message) {
            if(total == count) {
                closeButton.setVisibility(View.VISIBLE);
                dismiss();
            }

            int progressVal = (count * 100) / total;
            progressBar.setProgress(progressVal);
            messageView.setText(message);
            String countStr = count + "/" + total;
            countView.setText(countStr);
        }

        public void setDialogTitle(String title) {
            this.title = title;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The views are looked up here, so a title set earlier through setDialogTitle is
            // applied only now. It is applied only when non-empty; otherwise the layout's own
            // title stays.
            super.onCreate(savedInstanceState);

            // Must come before setContentView, since Dialog requires window features to be
            // requested before content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Before Jelly Bean the window background is made transparent, so only the layout's
            // own background shows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }


            setContentView(R.layout.progress_layout);

            titleView = (TextView) findViewById(R.id.idProgress_title);
            messageView = (TextView) findViewById(R.id.idProgress_text);
            countView = (TextView) findViewById(R.id.idProgress_bartext);
            progressBar = (ProgressBar) findViewById(R.id.idProgress_bar);
            closeButton = (Button) findViewById(R.id.idProgress_close);

            // Progress is passed as a percentage, so the bar maximum is fixed at 100 whatever the
            // item total is.
            progressBar.setMax(100);

            if (!title.equals("")) {
                titleView.setText(title);
            }

            // Hidden until updateProgress sees the last entry.
            closeButton.setVisibility(View.GONE);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }


    }

    /**
     * Informational dialog shown after entries with flag "Y" were queued. Its text is set in code,
     * and the only button closes it.
     */
    public class NoticeDialog extends Dialog {
        Button okButton = null;
        TextView noticeText = null;

        public NoticeDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            setContentView(R.layout.notice_layout);
            noticeText = (TextView) findViewById(R.id.id_comment);
            okButton = (Button) findViewById(R.id.btnNoticeOk);
            String noticeStr = "\n제휴컨텐츠 안내\n\n" +
                    "- 다운로드 시작시 표기된 코인이 차감 됩니다.\n" +
                    "- 보너스 코인은 사용할 수 없습니다.\n" +
                    "- 다운로드 미완료 파일은 24시간 이내에\n" +
                    "  재 다운로드가 가능합니다.";

            noticeText.setText(noticeStr);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }

    /**
     * Shown after a queuing run added items. OK moves the main pager to page 1, cancel only
     * confirms with a toast, and the checkbox stores the preference that message 3001 reads to
     * skip this dialog from then on.
     */
    public class GuideDialog extends Dialog {
        Button okButton = null;
        Button cancelButton = null;
        CheckBox showAgainCheckBox = null;

        public GuideDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            setContentView(R.layout.guide_layout);
            okButton = (Button) findViewById(R.id.btnGuidOk);
            cancelButton = (Button) findViewById(R.id.btnGuideCancel);
            showAgainCheckBox = (CheckBox) findViewById(R.id.chkGuideView);

            // The checkbox starts from the stored preference, so it shows the current choice.
            showAgainCheckBox.setChecked(
                    NetFileApp.prefStore.getDownActMove());
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainTabActivity.viewPager.setCurrentItem(1, true);
                    dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast toast = Toast.makeText(hostActivity, "체크 목록이 추가됩니다.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 110);
                    toast.show();
                    dismiss();
                }
            });

            // Because this runs on every click, the preference is written whether the box ends up
            // checked or cleared, and the dialog then closes at once.
            showAgainCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox box = (CheckBox) view;

                    NetFileApp.prefStore
                            .setDownActMove(box.isChecked());
                    dismiss();
                }
            });

            this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }

    /**
     * Asks for confirmation only when at least one entry is checked; with none checked nothing
     * happens. The delete itself starts from the OK button of showConfirmDialog.
     */
    public void requestDeleteSelected() {
        int selCount = 0;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked())
                selCount++;
        }

        if (selCount <= 0) {
            return;
        }

        if (selCount > 0) {
            String str = "선택한 파일을 삭제하시겠습니까?";
            showConfirmDialog(hostActivity, str);
        }
    }

    /**
     * Returns early when nothing is checked, which also keeps the progress dialog's total above
     * zero. Otherwise it shows the progress dialog on the calling thread, then runs the queuing
     * loop on a worker thread that reports back only through handler messages.
     */
    public void downloadSelected() {
        int checkedCount = 0;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked())
                checkedCount++;
        }

        if (checkedCount <= 0) {
            return;
        }

        showDownloadProgress(checkedCount);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Reset before each run, so message 3001 reports only this run's results.
                MyfolderActivity.this.successCount = 0;
                MyfolderActivity.this.noticeCount = 0;
                MyfolderActivity.this.selectedCount = 0;
                MyfolderActivity.this.hasDuplicate = false;

                // beginExclusive and endExclusive on DownloadFragment bracket the whole loop.
                // endExclusive is called after the loop and after both completion messages are
                // sent.
                DownloadFragment.instance
                        .beginExclusive();

                // Each checked entry is routed by its flag. "Y" entries are queued and counted in
                // noticeCount. "X" entries are not queued and only raise a toast. Any other flag
                // is queued and counted in successCount. When addNewItem returns false, the run is
                // marked as having a duplicate.
                for (int i = 0; i  < items.size(); i++) {
                    if (items.get(i).isChecked()) {
                        selectedCount++;
                        boolean isAdded = false;

                        if (items.get(i).getFlag().equals("Y")) {

                            isAdded = DownloadFragment.instance
                                    .addNewItem(
                                            NetFileApp.loginId,
                                            items.get(i).getId(),
                                            items.get(i).getName(),
                                            items.get(i).getSize(),
                                            items.get(i).getFlag(),
                                            items.get(i).getPrice(),
                                            items.get(i).getDate(),
                                            NetFileApp.savePath,
                                            AppUtils.getCurrentDate(),
                                            items.get(i).getPath(),
                                            true
                                    );

                            if (isAdded) {
                                noticeCount++;
                            } else {
                                hasDuplicate = true;
                            }

                        } else if (items.get(i).getFlag().equals("X")) {
                            // Toasts have to be shown from the main thread
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(hostActivity, "방송물 등 일부 제휴컨텐츠는 계약상의 이유로 서비스되지 않습니다.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.BOTTOM, 0, 280);
                                    toast.show();
                                }
                            });
                        } else {

                            isAdded = DownloadFragment.instance
                                    .addNewItem(
                                            NetFileApp.loginId,
                                            items.get(i).getId(),
                                            items.get(i).getName(),
                                            items.get(i).getSize(),
                                            items.get(i).getFlag(),
                                            items.get(i).getPrice(),
                                            items.get(i).getDate(),
                                            NetFileApp.savePath,
                                            AppUtils.getCurrentDate(),
                                            items.get(i).getPath(),
                                            true
                                    );
                            if (isAdded) {
                                successCount++;
                            } else {
                                hasDuplicate = true;
                            }
                        }
                    }

                    // Progress reports are throttled by the loop index i, not by the selected
                    // count. For i below 10, i / 10 is 0 and every step reports. From i = 10 on, a
                    // step reports when i is a multiple of i / 10, or at the last index. So i =
                    // 10..19 all report, i = 20..29 report on even i, i = 35 is skipped (35 % 3 =
                    // 2) and i = 36 reports. Unchecked entries also trigger reports, which carry
                    // the running selectedCount.
                    int unit = 10;
                    int viewCount = i / unit;

                    if (viewCount != 0) {
                        int proc= 0;

                        if (viewCount > 0) {
                          proc= i % viewCount;

                            if (proc == 0 || items.size()-1 == i) {
                                // The last index always reports, and by then selectedCount equals
                                // the checked total. That final report is the one that makes
                                // updateProgress close the dialog.
                                Message msg = Message.obtain(handler, 3004);
                                msg.arg1 = selectedCount;
                                msg.obj = items.get(i).getName();
                                handler.sendMessageDelayed(msg, 10);
                            }
                        }
                    } else {
                        Message msg = Message.obtain(handler, 3004);
                        msg.arg1 = selectedCount;
                        msg.obj = items.get(i).getName();
                        handler.sendMessageDelayed(msg, 10);
                    }
                }

                // 3001 makes this fragment show the summary; 4007 goes to DownloadFragment's own
                // handler.
                handler.sendEmptyMessage(3001);
                DownloadFragment.instance.handler.sendEmptyMessage(4007);

                DownloadFragment.instance
                        .endExclusive();
            }
        }).start();
    }

    @SuppressLint("RestrictedApi")
    public void logout() {
        // Resets the shared login fields, empties the list and returns both stacks to the single
        // root entry. It then disconnects the login thread and has DownloadFragment refresh and
        // handle message 4004. It changes the adapter's list and notifies it, so it runs on the
        // main thread and is reached through handler message 3006.
        NetFileApp.instance.stopDownloadService();

        NetFileApp.loggedIn = false;
        NetFileApp.serverHost = "";
        NetFileApp.loginId = "";
        items.clear();
        adapter.notifyDataSetChanged();
        NetFileApp.downloadInfo = null;
        folderIdStack.clear();
        folderIdStack.push("0");
        folderNameStack.clear();
        folderNameStack.push("[경로]");

        MainTabActivity.loginThread.disconnect();
        DownloadFragment.instance.refreshList();
        DownloadFragment.instance.handler.sendEmptyMessage(4004);
        NetFileApp.autoStart = false;
    }

    @SuppressLint("RestrictedApi")
    public void logoutOverlap() {
        // Message 3007 reaches this method. It repeats logout's reset, then sends message 1003 to
        // the application's message handler and decides where the duplicate-login notice appears.
        NetFileApp.instance.stopDownloadService();
        NetFileApp.loggedIn = false;
        NetFileApp.serverHost = "";
        NetFileApp.loginId = "";
        items.clear();
        adapter.notifyDataSetChanged();
        NetFileApp.downloadInfo = null;
        folderIdStack.clear();
        folderIdStack.push("0");
        folderNameStack.clear();
        folderNameStack.push("[경로]");
        // Unlike logout, this also stops the command thread's loop before the login connection is
        // closed.
        MainTabActivity.fileCommandThread.stopLoop();
        MainTabActivity.loginThread.disconnect();
        DownloadFragment.instance.refreshList();
        DownloadFragment.instance.handler.sendEmptyMessage(4004);

        Message notifyMessage = ((NetFileApp) NetFileApp.appContext).messageHandler.obtainMessage();
        notifyMessage.what = 1003;
        ((NetFileApp) NetFileApp.appContext).messageHandler.sendMessage(notifyMessage);

        // The top activity of the most recent task decides where the notice goes. Only when
        // MainTabActivity is on top and the app is in the foreground does it switch to page 0 at
        // once. In every other case showDuplicateOnResume is set, so onResume shows the dialog
        // later.
        ActivityManager am = (ActivityManager) NetFileApp.appContext.getSystemService(Context.ACTIVITY_SERVICE);


        String activityName = am.getRunningTasks(Integer.MAX_VALUE).get(0).topActivity.getClassName();

        if (activityName.equals("com.IxdeMex.FileBrowserActivity")) {
            NetFileApp.showDuplicateOnResume = true;
        } else {
            if (activityName.equals("com.IxdeMex.MainTabActivity")) {
                if (NetFileApp.inForeground) {
                    MainTabActivity.instance.showPage(0);
                    MainTabActivity.mainFragment
                            .setPagerItem
                                    (0);
                } else {
                    NetFileApp.showDuplicateOnResume = true;
                }
            } else {
                NetFileApp.showDuplicateOnResume = true;
            }
        }

        // When the settings screen is open it is told through its own message 3007. Otherwise the
        // dialog appears now, but only if the app is in the foreground.
        if (MainTabActivity.settingActivity != null) {
            Message noticeMessage = SettingActivity.activeInstance
                    .handler.obtainMessage();
            noticeMessage.what = 3007;
            SettingActivity.activeInstance
                    .handler.sendMessage(noticeMessage);
        }
        else if (NetFileApp.inForeground) {
            showDuplicateLoginDialog();
        }

        NetFileApp.autoStart = false;
    }

    /**
     * Works when no timer exists. The reference is always cleared, because a cancelled
     * java.util.Timer cannot schedule new tasks and startRefreshTimer must build a fresh one.
     */
    public void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        refreshTimer = null;
    }

    /**
     * The first run comes 30 s after the call, then one every 30 s. If a timer already exists,
     * another task is added to it, and all of them stop only through cancelRefreshTimer.
     */
    public void startRefreshTimer() {
        if (refreshTimer == null)
            refreshTimer = new Timer();
        RefreshTimerTask refreshTimerTask = new RefreshTimerTask();
        refreshTimer.scheduleAtFixedRate(refreshTimerTask, 30000, 30000);
    }

    /**
     * Runs on the Timer's own thread, so it only posts message 3002 to the main-thread handler and
     * never touches views.
     */
    class RefreshTimerTask extends TimerTask {
        public RefreshTimerTask() {
        }

        @Override
        public void run() {
            handler.sendEmptyMessageDelayed(3002, 10);
        }
    }

    @SuppressLint("RestrictedApi")
    public void dismissProgress() {
        // Reached from a listing result (30030) and from the 30-second timeout (3002). It
        // re-enables the list, which each navigation disables while loading.
        cancelRefreshTimer();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        listView.setEnabled(true);
    }

    @SuppressLint("RestrictedApi")
    public void setAllSelected(boolean selected) {
        int selectedCount = 0;
        if (!selected) {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isFolder()) {
                    items.get(i).setChecked(false);
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isFolder()) {
                    if (!items.get(i).isChecked()) {
                        selectedCount++;
                    }
                    items.get(i).setChecked(true);
                }
            }

            if (selectedCount == 0) {
                for (int i = 0; i < items.size(); i++) {
                    if (!items.get(i).isFolder()) {
                        items.get(i).setChecked(false);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the back key to the up button's handler. Back then steps to the parent folder, or runs
     * the double-press exit at the root. The back key is always reported as handled; other keys
     * are not.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
            if (upButton != null) {
                upButton.callOnClick();
            }
            return true;
        }

        return false;
    }

    /**
     * Non-cancelable dialog built on MainTabActivity.instance. Both the OK button and the
     * 10-second auto-close also cancel notification id 1. The delayed Handler uses the calling
     * thread's looper, so this must be called from a thread that has one, such as the main thread.
     */
    public void showDuplicateLoginDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainTabActivity.instance);

        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.icon_72x72);
        builder.setMessage(
                "중복된 아이디의 로그인으로 접속이 끊어집니다.\n" +
                "아이디 도용 등 개인 정보 노출의 우려가 있으니 비밀번호를 변경해 주시길 바랍니다.\n\n" +
                "자세한 문의는 support@mail.example로 보내주십시오."
        );
        builder.setCancelable(false);

        builder.setPositiveButton("확인",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,int id) {
                NetFileApp.notificationManager.cancel(1);
                dialog.cancel();
              }
        });

        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    NetFileApp.notificationManager.cancel(1);
                    dialog.dismiss();
                }
            }
        }, 10000);
    }

    /**
     * Any open dialog is dismissed first, so only one is tracked. Starting the refresh timer here
     * means a load that never answers still closes the dialog after 30 s. The dialog is neither
     * cancelable nor indeterminate-cancelable, so the user cannot close it.
     */
    public void showProgress(Context context, String msg ) {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
            System.gc();
        }

        startRefreshTimer();
        progressDialog = ProgressDialog.show( context, null, msg, false, false );
    }

    @Override
    @SuppressLint("ResourceType")
    public View onCreateView(LayoutInflater inflater,
                                     ViewGroup container,
                                     Bundle savedInstanceState) {
        // Each call builds fresh views, a new empty list and a new adapter. It resets both stacks
        // to one entry whose id is the static currentFolderId, which keeps its value when the view
        // is rebuilt.
        View rootView = inflater.inflate( R.layout.activity_myfolder, container,
                false );

        // Views without hardware acceleration are given a software layer.
        if (!rootView.isHardwareAccelerated()) {
            rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        hostActivity = getActivity();

        instance = this;
        topButton = (Button) rootView.findViewById(R.id.btnFolderTop);
        upButton = (Button) rootView.findViewById(R.id.btnFolderUp);
        downloadButton = (Button) rootView.findViewById(R.id.btnDownload);
        selectButton = (Button) rootView.findViewById(R.id.btnSelect);
        deleteButton = (Button) rootView.findViewById(R.id.btnDelete);
        listView = (ListView) rootView.findViewById(R.id.myFolderlist);


        items = new ArrayList<FileEntry>();
        adapter = new FileListAdapter(hostActivity, items);

        listView.setAdapter(adapter);
        emptyView = (TextView) rootView.findViewById(R.id.myFolderlistMsg);
        listView.setEmptyView(emptyView);
        emptyView.setVisibility(View.VISIBLE);

        folderIdStack.clear();
        folderIdStack.push(currentFolderId);
        folderNameStack.clear();
        folderNameStack.push("[경로]");
        listView.setEnabled(true);

        // Placeholder root folder with id "0", shown until a real listing arrives. The item click
        // handler returns on it, so tapping it leads nowhere.
        FileEntry placeholder = new FileEntry(
                "0", "내 웹하드", "", "", "N", "N", "0", true, "");

        items.add(placeholder);
        adapter.notifyDataSetChanged();

        // Resets navigation to the root. Both stacks return to the single root entry, the list
        // stays disabled until data arrives, and message 3003 asks the command thread for the root
        // listing.
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetFileApp.loggedIn) {
                    if (!AppUtils.isNetworkConnected(NetFileApp.appContext)) {
                        Toast.makeText(hostActivity, "인터넷 연결을 확인하세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    listView.setEnabled(false);
                    folderIdStack.clear();
                    folderNameStack.clear();
                    currentFolderId = "0";
                    folderIdStack.push("0");
                    folderNameStack.push("[경로]");
                    showProgress(hostActivity, "로딩중...");

                    Message msg = handler.obtainMessage();
                    msg.what = 3003;
                    handler.sendMessage(msg);
                } else {
                    Toast.makeText(hostActivity, "마이폴더 로그인을 하셔야 합니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetFileApp.loggedIn) {
                    if (AppUtils.isNetworkConnected(NetFileApp.appContext)) {
                        // At the root, meaning id "0" or a single stack entry, back works as a
                        // double press. Message 4444, posted 1500 ms later, ends the window for
                        // the second press, and the toast text changes when autoStart is set.
                        if (currentFolderId.equals("0") || folderIdStack.size() == 1) {
                            if (!backPressPending) {
                                backPressPending = true;
                                String desc = "최상위 폴더입니다\n" +
                                                "'뒤로'버튼을 한번 더 누르시면 종료됩니다.";
                                if (NetFileApp.autoStart) {
                                    desc = "APP 종료시\n다운로드를 진행 할 수 없습니다.\n\n" +
                                            "'뒤로'버튼을 한번 더 누르시면 종료됩니다.";
                                }
                                Toast.makeText(hostActivity, desc, Toast.LENGTH_SHORT).show();
                                Message msg = handler.obtainMessage();
                                msg.what = 4444;
                                handler.sendMessageDelayed(msg, 1500);
                            } else {
                                try {
                                    hostActivity.finish();
                                    // The process is killed right after the activity finishes, so
                                    // the whole app ends rather than only this screen.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                } catch (NullPointerException e) {

                                }
                            }

                            return;
                        } else {
                            listView.setEnabled(false);

                            String id;
                            String name;

                            // Example: with stack [0, A, B] and current B, it pops B, sees that B
                            // equals the current folder, pops A and pushes A back, leaving [0, A]
                            // with A current. If the top differs from currentFolderId, that top
                            // entry is the one reloaded. Pushing the target back keeps it on top,
                            // so the next up step can pop it again.
                            id = folderIdStack.pop();
                            name = folderNameStack.pop();
                            if (currentFolderId.equals(id) && folderIdStack.size() > 0) {
                                id = folderIdStack.pop();
                                name = folderNameStack.pop();
                            }
                            folderIdStack.push(id);
                            folderNameStack.push(name);

                            // Message 3005 carries the target id, and currentFolderId is updated
                            // before the listing arrives.
                            Message msg = Message.obtain(handler, 3005);
                            currentFolderId = id;
                            msg.obj = id;
                            handler.sendMessage(msg);
                            showProgress(hostActivity, "로딩중...");
                        }
                    } else {
                        Toast.makeText(hostActivity, "인터넷 연결을 확인하세요.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(hostActivity, "마이폴더 로그인을 하셔야 합니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetFileApp.loggedIn) {

                    // When mobile data is not allowed and Wi-Fi is off, the user is warned about
                    // data charges first. Only the confirm button goes on to queue the download.
                    if (!NetFileApp.mobileDataAllowed && !AppUtils.isWifiEnabled(NetFileApp.appContext)) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(hostActivity);
                        builder.setIcon(R.drawable.icon_72x72);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage("Wi-Fi가 연결되어 있지 않습니다.\n\n" +
                                "사용중인 요금제의 데이터량에서 차감되어 데이터 통화료가 발생 할 수 있습니다.");
                        builder.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        downloadSelected();
                                    }
                                }
                        );
                        builder.create().show();
                        return;
                    }

                    downloadSelected();
                } else {
                    Toast.makeText(hostActivity, "마이폴더 로그인을 하셔야 합니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Requires login and a network connection before asking for confirmation.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetFileApp.loggedIn) {
                    if (!AppUtils.isNetworkConnected(NetFileApp.appContext)) {
                        Toast.makeText(hostActivity, "인터넷 연결을 확인하세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    requestDeleteSelected();
                } else {
                    Toast.makeText(hostActivity, "마이폴더 로그인을 하셔야 합니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // setAllSelected(true) checks all files, or clears them when they were all checked
        // already.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetFileApp.loggedIn) {
                    if (!AppUtils.isNetworkConnected(NetFileApp.appContext)) {
                        Toast.makeText(hostActivity, "인터넷 연결을 확인하세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    setAllSelected(true);
                } else {
                    Toast.makeText(hostActivity, "마이폴더 로그인을 하셔야 합니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Tapping the empty-list message does exactly what the up button does, so an empty folder
        // can be left by tapping it.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetFileApp.loggedIn) {
                    if (AppUtils.isNetworkConnected(NetFileApp.appContext)) {
                        if (currentFolderId.equals("0") || folderIdStack.size() == 1) {
                            if (!backPressPending) {
                                backPressPending = true;
                                String desc = "최상위 폴더입니다\n" +
                                        "'뒤로'버튼을 한번 더 누르시면 종료됩니다.";
                                if (NetFileApp.autoStart) {
                                    desc = "APP 종료시\n다운로드를 진행 할 수 없습니다.\n\n" +
                                            "'뒤로'버튼을 한번 더 누르시면 종료됩니다.";
                                }
                                Toast.makeText(hostActivity, desc, Toast.LENGTH_SHORT).show();
                                Message msg = handler.obtainMessage();
                                msg.what = 4444;
                                handler.sendMessageDelayed(msg, 1500);
                            } else {
                                try {
                                    hostActivity.finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                } catch (NullPointerException e) {
                                }
                            }

                            return;
                        } else {
                            listView.setEnabled(false);

                            String id;
                            String name;
                            id = folderIdStack.pop();
                            name = folderNameStack.pop();
                            if (currentFolderId.equals(id) && folderIdStack.size() > 0) {
                                id = folderIdStack.pop();
                                name = folderNameStack.pop();
                            }

                            folderIdStack.push(id);
                            folderNameStack.push(name);

                            Message msg = Message.obtain(handler, 3005);
                            currentFolderId = id;
                            msg.obj = id;
                            handler.sendMessage(msg);
                            showProgress(hostActivity, "로딩중...");
                        }
                    } else {
                        Toast.makeText(hostActivity, "인터넷 연결을 확인하세요.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(hostActivity, "마이폴더 로그인을 하셔야 합니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        listView.setOnItemClickListener(itemClickListener);

        return rootView;
    }

    /**
     * Folder rows open the folder: its id and name are pushed and message 3005 requests its
     * listing. File rows only toggle their check mark and redraw. Positions beyond the list are
     * ignored.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("RestrictedApi")
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (position >= items.size()) return;

            String fId = items.get(position).getId();
            String fName = items.get(position).getName();

            if (items.get(position).isFolder()) {
                // The == check compares references, and it matches the placeholder row, whose id
                // is the string literal "0".
                if (fId == "0") return;

                currentFolderId = fId;
                if (!AppUtils.isNetworkConnected(NetFileApp.appContext)) {
                    Toast.makeText(hostActivity, "인터넷 연결을 확인하세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
                listView.setEnabled(false);
                folderIdStack.push(fId);
                folderNameStack.push(fName);
                Message msg = Message.obtain(handler, 3005);
                msg.obj = fId;
                handler.sendMessage(msg);
                showProgress(hostActivity, "로딩중...");

            } else {
                items.get(position).toggleChecked();
                adapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Main-thread dispatcher for every numbered message in this class. The no-argument Handler
     * binds to the looper of the thread that constructs the fragment. Worker threads and the timer
     * reach views only through it.
     */
    public Handler handler = new Handler() {
        @SuppressLint("RestrictedApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3001:{
                    // The success toast or guide dialog appears only when something was queued.
                    // The duplicate toast and the notice dialog are checked separately, so one run
                    // can show several of them. At the end all files are unchecked.
                    if (successCount+noticeCount > 0) {
                        DownloadFragment.instance
                                .refreshList();
                        if (!NetFileApp.prefStore.getDownActMove()) {
                            showGuideDialog();
                        } else {
                            Toast toast = Toast.makeText(hostActivity, "체크 목록이 추가됩니다.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, 110);
                            toast.show();
                        }
                    }
                    if (hasDuplicate) {
                        Toast toast = Toast.makeText(hostActivity, "중복된 목록에 있습니다.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 110);
                        toast.show();
                    }
                    if (noticeCount > 0) {
                        showNoticeDialog();
                    }
                    setAllSelected(false);
                    break;
                } case 3002:{
                    dismissProgress();
                    break;
                } case 3003:{
                    // Makes sure a running command thread exists before the request. If none
                    // exists yet, or the old one has stopped, a new thread is started with
                    // NetFileApp.serverHost; a running one gets setUserId with that same value.
                    // 3005, 3008 and 3009 use the same pattern.
                    if (MainTabActivity.fileCommandThread == null) {
                        MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.serverHost);
                        MainTabActivity.fileCommandThread.start();
                    } else if (MainTabActivity.fileCommandThread.isRunning()) {
                        MainTabActivity.fileCommandThread.setUserId(NetFileApp.serverHost);
                    } else {
                        MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.serverHost);
                        MainTabActivity.fileCommandThread.start();
                    }

                    MainTabActivity.fileCommandThread.requestRootList();
                    break;
                } case 3004:{
                    // arg1 is the running selected count and obj is the current entry's name, both
                    // sent by the download worker.
                    int progress = msg.arg1;
                    String name = (String)msg.obj;
                    downloadProgress.updateProgress(progress, name);
                    break;
                } case 3005:{
                    String folderId = (String)msg.obj;
                    // The login thread's requestRefresh runs before each folder listing request.
                    MainTabActivity.loginThread.requestRefresh();

                    if (MainTabActivity.fileCommandThread == null) {
                        MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.serverHost);
                        MainTabActivity.fileCommandThread.start();
                    } else {
                        if (MainTabActivity.fileCommandThread.isRunning()) {
                            MainTabActivity.fileCommandThread.setUserId(NetFileApp.serverHost);
                        } else {
                            MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.serverHost);
                            MainTabActivity.fileCommandThread.start();
                        }
                    }

                    MainTabActivity.fileCommandThread.requestFolderList(folderId);
                    break;
                } case 3006:{
                    logout();
                    Log.e("TCP", "MSG_MYFOLDER_LOGOUT");
                    break;
                } case 3007:{
                    logoutOverlap();
                    Log.e("TCP", "MSG_MYFOLDER_LOGOUT_OVERLAP");
                    break;
                } case 3008:{
                    // Unchecked cast: the delete thread in showConfirmDialog puts an ArrayList of
                    // entry ids into obj.
                    ArrayList<String> fileKeys = (ArrayList<String>)msg.obj;

                    MainTabActivity.loginThread.requestRefresh();

                    if (MainTabActivity.fileCommandThread == null) {
                        MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.serverHost);
                        MainTabActivity.fileCommandThread.start();
                    } else {
                        if (MainTabActivity.fileCommandThread.isRunning()) {
                            MainTabActivity.fileCommandThread.setUserId(NetFileApp.serverHost);
                        } else {
                            MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.serverHost);
                            MainTabActivity.fileCommandThread.start();
                        }
                    }

                    MainTabActivity.fileCommandThread.requestDelete(fileKeys);
                    break;
                } case 3009: {
                    if (MainTabActivity.fileCommandThread == null) {
                        MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.serverHost);
                        MainTabActivity.fileCommandThread.start();
                    } else if (MainTabActivity.fileCommandThread.isRunning()) {
                        MainTabActivity.fileCommandThread.setUserId(NetFileApp.serverHost);
                    } else {
                        MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.serverHost);
                        MainTabActivity.fileCommandThread.start();
                    }
                    // Reloads whatever currentFolderId names and shows its own loading dialog. For
                    // 3003 and 3005, the callers show the dialog instead.
                    MainTabActivity.fileCommandThread.requestFolderList(currentFolderId);
                    showProgress(hostActivity, "로딩중...");
                    break;
                } case 4444:{
                    // Ends the 1500 ms double-press window.
                    backPressPending = false;
                    break;
                } case 30030:{
                    // The results are copied into the existing items list rather than replacing
                    // it, because the adapter holds that list. A null result leaves the list as it
                    // is. The progress dialog and timer are cleared in either case.
                    ArrayList<FileEntry> newItems = (ArrayList<FileEntry>)msg.obj;

                    if (newItems != null) {
                        items.clear();

                        for (int i = 0; i < newItems.size(); i++) {
                            items.add(newItems.get(i));
                        }

                        adapter.notifyDataSetChanged();
                    }

                    dismissProgress();
                    break;
                }
            };
        }
    };

    @Override
    public void onResume() {
        // Shows the duplicate-login dialog whenever logoutOverlap has set the flag; this method
        // does not clear it.
        super.onResume();

        if (NetFileApp.showDuplicateOnResume) {
            showDuplicateLoginDialog();
        }
    }

    /**
     * On OK it shows a deleting dialog, collects the ids of checked entries on a worker thread and
     * posts them as message 3008, whose handler sends the delete request. That dialog closes
     * through dismissProgress, at the latest when the 30-second timer fires. Cancel does nothing.
     */
    public void showConfirmDialog(Context context, String msg) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setIcon(R.drawable.icon_16);
        dlg.setTitle(R.string.app_name);
        dlg.setMessage(msg);
        dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress(hostActivity, "삭제중...");

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The download counters are reset here as well, the same way a queuing run
                        // resets them.
                        MyfolderActivity.this.successCount = 0;
                        MyfolderActivity.this.noticeCount = 0;
                        MyfolderActivity.this.selectedCount = 0;
                        MyfolderActivity.this.hasDuplicate = false;

                        ArrayList<String> deleteList = new ArrayList<String>();

                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).isChecked()) {
                                deleteList.add(items.get(i).getId());
                            }
                        }
                        Message msg = Message.obtain(handler, 3008);
                        msg.obj = deleteList;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        });
        dlg.setNegativeButton("취소", null);
        dlg.create().show();
    }
}
