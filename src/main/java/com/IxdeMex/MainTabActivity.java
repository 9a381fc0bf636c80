/*
 * Hosts the app's four-page tab screen: a ViewPager whose pages are fragments held in static
 * fields, and four tab buttons whose selected state follows the current page in both directions
 * (tab clicks move the pager, and page changes reselect the tab). Other components reach it
 * through the static instance and its Handler, which routes posted messages to page changes,
 * toasts, login completion and folder-list requests on a FileCommandThread started on first use.
 * onCreate must run before any of this, because it creates the fragments, wires the listeners and
 * sets the static viewPager that the adapter and showPage read. On page 0 while logged out, the
 * back key needs two presses within 1.5 seconds to end the process.
 */
package com.IxdeMex;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.IxdeMex.login.DownloadInfo;
import com.IxdeMex.login.FileCommandThread;
import com.IxdeMex.login.LoginThread;
import com.IxdeMex.util.AppUtils;

public class MainTabActivity extends AppCompatActivity {
    /**
     * Set in onCreate; openMarket and onKeyDown go through this field rather than this, so it must
     * refer to the live activity.
     */
    public static MainTabActivity instance = null;
    /**
     * Started on the first folder-list request (message 1006) and reused afterwards; message 2001
     * calls it without a null check, so a folder request must come before login completes.
     */
    public static FileCommandThread fileCommandThread = null;
    public static LoginThread loginThread = null;
    /**
     * Static so that the static MainPagerAdapter can read the pager's id when it builds fragment
     * tags.
     */
    static ViewPager viewPager = null;
    /**
     * Page fragments created in onCreate and returned by MainPagerAdapter.getItem for positions 0
     * to 3; settingActivity is used only for its class when settings are launched, and is cleared
     * when that screen returns.
     */
    static V4Fragment4 mainFragment = null;
    static DownloadFragment downloadFragment = null;
    static HistoryActivity historyActivity = null;
    static StorageSearchActivity storageActivity = null;
    static SettingActivity settingActivity = null;

    /**
     * Set by the first back press on page 0 while logged out, and cleared 1500 ms later by handler
     * message 4444; a second press inside that window exits.
     */
    private static boolean exitPending = false;

    ImageButton webButton = null;
    ImageButton settingButton = null;
    Button myFolderTab = null;
    Button downloadTab = null;
    Button historyTab = null;
    Button storageTab = null;
    MainPagerAdapter pagerAdapter;
    boolean waitingForSetting = false;

    /**
     * Runs for swipes as well as for setCurrentItem calls: it clears all four tab selections and
     * then selects the tab for the new position, where page 2 is the storage tab and page 3 the
     * history tab.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            myFolderTab.setSelected(false);
            downloadTab.setSelected(false);
            historyTab.setSelected(false);
            storageTab.setSelected(false);
            // Reaches the keyboard through V4Fragment4.loginActivity, so that static must be set
            // before the first page change.
            AppUtils.hideKeyboard(V4Fragment4.loginActivity.getActivity());

            switch (position) {
                case 0:
                    myFolderTab.setSelected(true);
                    // While logged out, returning to page 0 also resets the main fragment's inner
                    // pager to its first item.
                    if ( !NetFileApp.loggedIn) {
                        mainFragment.setPagerItem(0);
                    }
                    break;
                case 1://다운로드
                    downloadTab.setSelected(true);
                    break;
                case 2://서고
                    storageTab.setSelected(true);
                    break;
                case 3://이력
                    historyTab.setSelected(true);
                    break;
            }
        }
    };

    /**
     * Reached from onNewIntent when an intent is delivered to the running activity. With no
     * LINKURL extra, as with mainIntent from the download notification, it shows the download
     * page; a store details link opens that app's store page; any other link is ignored.
     */
    private void handleIntent(Intent intent) {
        //	extract the extra-data in the Notification
        String link = intent.getStringExtra("LINKURL");
        if ( link == null) {
            showPage(1);
        } else if ( link.startsWith("market://details?id=")) {
            String appPackageName = link.substring(20);
            openMarket(appPackageName);
        }
    }

    //  마켓 앱의 상세 페이지로 이동, 마켓 앱이 없으면 웹 페이지로 이동
    void openMarket(String appPackageName) {
        String packageName = instance.getPackageName();
        // An empty package name falls back to this app's own package.
        if ( appPackageName.equals("")) {
            appPackageName = packageName;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Handles only the web and settings buttons; the tab buttons use tabClickListener. Settings is
     * launched with request code 1002, which onActivityResult matches.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int btn = view.getId();
            switch (btn) {
                case R.id.idNetFileWeb: {
                    openWebsite("www.filebox.example");
                    break;
                }
                case R.id.idTabSetting: {
                    if (settingActivity == null) {
                        settingActivity = new SettingActivity();
                    }
                    // Only the class of the SettingActivity object is used, to build an explicit
                    // intent.
                    Intent i = new Intent(NetFileApp.appContext, settingActivity.getClass());
                    waitingForSetting = true;
                    startActivityForResult(i, 1002);
                    break;
                }
            }
        }
    };

    //  웹페이지로 이동하는 공통 함수
    public void openWebsite(String siteUrl) {
        Log.d("TCP", "gotoWeb:" + siteUrl);
        Uri uri = Uri.parse("https://" + siteUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1002: {    // 설정화면에서 돌아온 경우
                settingActivity = null;
                // A result code of 200 sets needsReload, and onResume consumes it by showing page
                // 0 and clearing the flag.
                if ( resultCode == 200) {    // 설정이 수정 되었다면
                    NetFileApp.needsReload = true;
                }
                break;
            }
        }
    }

        /**
         * Does nothing before onCreate has set viewPager; otherwise it moves to the page with
         * animation, which also triggers pageListener.
         */
        public void showPage(int index) {
            if ( viewPager != null) {
                viewPager.setCurrentItem(index, true);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main_tab);
            instance = this;
            // Keeps the screen on while this activity's window is visible.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mainFragment = new V4Fragment4();
            downloadFragment = new DownloadFragment();
            historyActivity = new HistoryActivity();
            storageActivity = new StorageSearchActivity();
            webButton = findViewById(R.id.idNetFileWeb);
            myFolderTab = findViewById(R.id.idTabMyFolder);
            downloadTab = findViewById(R.id.idTabDownload);
            historyTab = findViewById(R.id.idTabHistory);
            storageTab = findViewById(R.id.idTabStorage);
            settingButton = findViewById(R.id.idTabSetting);

            //	키, 터치 이벤트 처리 인터페이스 정렬
            myFolderTab.setOnClickListener(tabClickListener);
            downloadTab.setOnClickListener(tabClickListener);
            historyTab.setOnClickListener(tabClickListener);
            storageTab.setOnClickListener(tabClickListener);
            webButton.setOnClickListener(clickListener);
            settingButton.setOnClickListener(clickListener);

            // The adapter must be created after the four fragments above, since getItem returns
            // those static fields.
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
            viewPager = findViewById(R.id.main_pager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(pageListener);
            // With a limit of 4, all four pages stay alive, so their fragments are not destroyed
            // when the user moves between tabs.
            viewPager.setOffscreenPageLimit(4);
            myFolderTab.setSelected(true);
            viewPager.setCurrentItem(0, true);

            PowerManager pm = (PowerManager) NetFileApp.appContext.getSystemService(Context.POWER_SERVICE);
            boolean isWhiteListing = false;
            // The exemption check exists from API 23; older versions have no battery optimisation
            // setting and are treated as exempt. The result only decides whether a toast is shown.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isWhiteListing = pm.isIgnoringBatteryOptimizations(NetFileApp.appContext.getPackageName());
            } else {
                isWhiteListing = true;
            }
            if ( !isWhiteListing) {
                Toast.makeText(NetFileApp.appContext, "안정적인 다운로드 환경을 위해서 파일박스 마이폴더 앱을 \"배터리 사용량 최적화\" 목록에서 제외해야 합니다.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Supplies the four pages. getItem first looks for a fragment the FragmentManager already
         * holds under the tag FragmentPagerAdapter gives its pages, so a restored fragment is
         * reused instead of the new static one.
         */
        public static class MainPagerAdapter extends FragmentPagerAdapter {

            private FragmentManager fragmentManager;

            public MainPagerAdapter(FragmentManager fm) {
                super(fm);
                fragmentManager = fm;
            }

            @Override
            public Fragment getItem(int position) {
                // getItemId defaults to the position, so page 2 is looked up as
                // "android:switcher:" + pager id + ":2".
                Fragment f = fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + getItemId(position));
                if ( f != null) {
                    return f;
                }

                switch (position) {
                    case 0: {
                        return mainFragment;
                    }
                    case 1: {
                        return downloadFragment;
                    }
                    case 2: {
                        return storageActivity;
                    }
                    case 3: {
                        return historyActivity;
                    }
                }
                // Positions outside 0 to 3 yield null; getCount keeps the pager within that range.
                return null;
            }

            @Override
            public int getCount() {
                return 4;
            }
        }

        /**
         * Clears all tab selections, selects the clicked tab and moves the pager without
         * animation; pageListener then repeats the same selection. An unknown id returns with
         * every tab left unselected.
         */
        private View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int btn = view.getId();
                int newPageNumber = 0;

                myFolderTab.setSelected(false);
                downloadTab.setSelected(false);
                historyTab.setSelected(false);
                storageTab.setSelected(false);

                switch (btn) {
                    case R.id.idTabMyFolder:
                        myFolderTab.setSelected(true);
                        // The MyFolder tab returns here after its own setCurrentItem(0), so it
                        // skips the shared call at the end.
                        viewPager.setCurrentItem(0);
                        return;

                    case R.id.idTabDownload: //다운로드
                        newPageNumber = 1;
                        downloadTab.setSelected(true);
                        break;

                    case R.id.idTabStorage: //서고
                        newPageNumber = 2;
                        storageTab.setSelected(true);
                        break;

                    case R.id.idTabHistory: //이력
                        newPageNumber = 3;
                        historyTab.setSelected(true);
                        break;

                    default:
                        return;
                }

                viewPager.setCurrentItem(newPageNumber);
            }
        };

        @Override
        @SuppressLint("MissingSuperCall")
        protected void onNewIntent(Intent intent) {
            // An activity that is finishing ignores new intents.
            if ( isFinishing()) {
                return;    //	Don't process somewhat aborted App
            }
            if ( intent != null) {
                handleIntent(intent);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            NetFileApp.inForeground = true;
            // needsReload comes from a settings result or handler message 5003.
            if ( NetFileApp.needsReload) {
                showPage(0);
                NetFileApp.needsReload = false;
            }
        }

        @Override
        protected void onPause() {
            super.onPause();
            // inForeground is true from onStart and onResume and false after onPause.
            NetFileApp.inForeground = false;
        }

        @Override
        protected void onStart() {
            super.onStart();
            NetFileApp.inForeground = true;
        }

        /**
         * A Handler built with no arguments binds to the Looper of the thread that constructs the
         * activity. The payload in obj is cast according to the code: an Integer page for 3100, a
         * String for 1004, a DownloadInfo for 2001 and 20020, and a folder path String for 1006.
         */
        public Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 3100: {    //  페이지 이동
                        // An unboxing cast, so obj must be a non-null Integer.
                        int page = (int) msg.obj;
                        showPage(page);
                        break;
                    }

                    case 1004: {    //  메시지 표시 후 목록 갱신
                        NetFileApp.pendingMessage = "";
                        String message = (String) msg.obj;
                        Toast toast = Toast.makeText(NetFileApp.appContext, message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // Needs DownloadFragment.instance to exist before a 1004 message arrives.
                        DownloadFragment.instance.refreshList();
                        break;
                    }

                    case 2001: {    //  로그인 완료 -> 다운로드 화면으로 이동
                        // fileCommandThread must be set before login completes, because it is
                        // dereferenced here.
                        mainFragment.setPagerItem(1);
                        AppUtils.hideKeyboard(V4Fragment4.loginActivity.getActivity());
                        // The root list is requested first, and message 4003 goes to the download
                        // fragment only after downloadInfo and loggedIn are set, so that fragment
                        // sees the new login state.
                        fileCommandThread.requestRootList();
                        NetFileApp.downloadInfo = (DownloadInfo) msg.obj;
                        NetFileApp.loggedIn = true;
                        DownloadFragment.instance.handler.sendEmptyMessage(4003);
                        NetFileApp.networkType = AppUtils.getNetworkType(NetFileApp.appContext);
                        break;
                    }

                    // Updates the download info and network type without the page and login
                    // changes that 2001 makes.
                    case 20020: {
                        NetFileApp.downloadInfo = (DownloadInfo) msg.obj;
                        NetFileApp.networkType = AppUtils.getNetworkType(NetFileApp.appContext);
                        break;
                    }

                    case 1006: {    //  폴더 목록 요청
                        String path = (String) msg.obj;
                        if ( fileCommandThread == null) {
                            // Created with serverHost on the first folder request, and reused by
                            // later requests and by message 2001.
                            fileCommandThread = new FileCommandThread(NetFileApp.serverHost);
                            fileCommandThread.start();
                        }
                        fileCommandThread.requestFolderList(path);
                        break;
                    }
                    case 4444: {
                        exitPending = false;
                        break;
                    }
                    case 5003: {
                        NetFileApp.needsReload = true;
                        break;
                    }
                    case 5002: {
                        // Runs the login again with stored credentials through the login fragment.
                        V4Fragment4.loginActivity.loadCredentialsAndLogin();
                        break;
                    }
                }
            }
        };

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }

        @Override
        public boolean onKeyDown(int iKeyCode, KeyEvent iEvent) {
            // On page 0, back goes to mainFragment.handleKeyDown while logged in and to the
            // double-press exit while logged out; pages 1 to 3 go back to page 0; other keys go to
            // the superclass.
            if ( iKeyCode == KeyEvent.KEYCODE_BACK) {    // 리턴 버튼 처리=======================
                int selectedPageIndex = viewPager.getCurrentItem();
                switch (selectedPageIndex) {
                    case 0: {
                        if ( NetFileApp.loggedIn) {    //  로그인 된 상태 -----------------------------
                            if ( mainFragment != null) {
                                return mainFragment.handleKeyDown( iKeyCode, iEvent);
                            } else {
                                return false;
                            }
                        }
                        //  앱 종료 =====================================================
                        if ( !exitPending) {
                            exitPending = true;
                            String bigMsg = "";
                            // autoStart is set false in NetFileApp.onCreate, so the extra warning
                            // lines appear only if something later sets it true.
                            if ( NetFileApp.autoStart) {
                                bigMsg += "APP 종료시\n";
                                bigMsg += "다운로드를 진행 할 수 없습니다.\n\n";
                            }
                            bigMsg += "'뒤로'버튼을 한번 더 누르시면 종료됩니다.";
                            Toast.makeText(instance, bigMsg, Toast.LENGTH_SHORT).show();
                            handler.sendMessageDelayed(Message.obtain(handler, 4444), 1500);
                        } else {
                            // Moves the task to the back, finishes the activity and kills this
                            // process, which ends every thread running in it.
                            instance.moveTaskToBack(true);
                            instance.finish();
                            android.os.Process.killProcess( android.os.Process.myPid());
                        }
                        showPage(0);
                        return true;
                    }
                    case 1:    // View pages
                    case 2:
                    case 3: {
                        showPage(0);
                        return true;
                    }
                }
            }
            return super.onKeyDown( iKeyCode, iEvent);
        }
    }
