/*
 * Holds global state as static fields of the Application: login state, account data, settings
 * loaded from preferences, shared helpers and a notification builder. onCreate runs before any
 * component; it loads the settings, creates the notification channels on API 26 and up, builds the
 * PendingIntent that reopens MainTabActivity, prepares the save directory, and creates the network
 * client and the download-service intent. The static notification methods depend on onCreate
 * having run, because they use appContext, notificationManager and notificationBuilder without
 * checks. Push and download notifications share one NotificationCompat.Builder, so each call sets
 * the fields it needs before notify. messageHandler turns download-progress messages into updates
 * of notification id 1.
 */
package com.IxdeMex;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;

import com.IxdeMex.adapter.DownloadItem;
import com.IxdeMex.adapter.NetClient;
import com.IxdeMex.comic.ComicInfo;
import com.IxdeMex.login.DownloadInfo;
import com.IxdeMex.util.AppPreferences;
import com.IxdeMex.util.AppUtils;
import com.IxdeMex.util.StorageHelper;
import com.IxdeMex.util.StorageUtils;

public class NetFileApp extends androidx.multidex.MultiDexApplication {
    public static boolean lastFlag = false;
    public static String lastCount = "";
    public static String totalCount = "0";
    public static String freeCount = "0";

    public static String statusMessage = "";
    public static boolean inForeground = true;
    /**
     * Set when settings change or on MainTabActivity's handler message 5003;
     * MainTabActivity.onResume clears it after showing page 0.
     */
    public static boolean needsReload;

    /**
     * Created in onCreate; getClient returns null before that.
     */
    private static NetClient netClient = null;

    public static NotificationManager notificationManager = null;
    public static NotificationChannel downloadChannel = null;
    public static PendingIntent mainIntent = null;
    public static PendingIntent pushIntent = null;
    private static NotificationCompat.Builder notificationBuilder = null;

    /**
     * Six animation frames; each logged-in update calls notify with the current frame and then
     * advances iconIndex, wrapping to 0 when it reaches the array length.
     */
    static int[] progressIcons = {
            R.drawable.down_01,
            R.drawable.down_02,
            R.drawable.down_03,
            R.drawable.down_04,
            R.drawable.down_05,
            R.drawable.down_06,
    };

    /**
     * Cleared when MainTabActivity's handler shows a 1004 toast.
     */
    public static String pendingMessage = "";
    public static boolean loggedIn = false;    // Global 로그인 상태
    public static boolean webLoggedIn = false;    // nothing in the app logs in to the web
    public static String httpUserId = "";

    public static String loginId = "";
    public static String loginPassword = "";
    /** "id/password/x", handed back by the other sign-in service. */
    public static String loginInfo = "";
    public static String accountName = "";
    public static String currentUserId = "";
    public static String pushUserName = "";
    public static String itemSerial = "0";
    public static String itemDate = "0";
    /** The flat-rate plan's expiry date, "YYYY-MM-DD", or "" without a plan. */
    public static String expireDate = "";
    public static String coinAmount = "0";
    /** The coins that paid partner content is checked against; nothing in the app sets them. */
    public static String coinBalance = "0";
    public static String extraInfo = "";
    public static boolean pendingReconnect = false;
    public static boolean downloading = false;
    public static boolean showDuplicateOnResume = false;
    public static boolean mobileDataAllowed = false;
    public static boolean storageGranted = false;
    public static boolean useKmPlayer = false;
    public static boolean showThumbnails = false;

    public static String serverHost;
    public static String savePath;
    /**
     * These preferences are loaded in onCreate.
     */
    public static boolean wifiOnly;
    public static boolean downAlram;
    public static boolean autoDown;
    public static boolean dnNotification;

    public static boolean pushEnabled;
    public static String pendingUrl = "";
    public static String pendingText = "";

    /**
     * -1 until onCreate reads the network type; refreshed when login completes.
     */
    public static int networkType = -1;

    public static boolean loginRequired;
    public static boolean addTag;
    public static boolean autoStart;
    public static boolean speedMod = false;
    public static boolean historyView;
    public static boolean passwordChangeRequired;
    public static boolean hasPermission = false;            //	재생권한 있음.

    public static AppPreferences prefStore = null;
    public static StorageUtils stringUtil = null;
    public static StorageHelper logger = null;

    public static Context appContext;
    public static NetFileApp instance = null;

    /**
     * Shared index into progressIcons. showDownloadStatus, completed updates and logged-out
     * updates reset it to 0.
     */
    static int iconIndex = 0;

    public static DownloadInfo downloadInfo = null;

    private static Intent serviceIntent = null;
    public static DownloadInfo currentDownload = null;

    public static int downloadCount = 0;
    public static ComicInfo pdfState = null;

    /**
     * Posts a push notification on the FCM_masagge channel using the shared builder. Its
     * PendingIntent reopens MainTabActivity with uri as the LINKURL extra, which handleIntent can
     * turn into a store page.
     */
    public static void showPushNotification(int nid, String title, String msg, String uri) {
        int rSmallIcon = R.drawable.icon_16;
        int rLargeIcon = R.drawable.down_01;
        Bitmap largeBmp = BitmapFactory.decodeResource(appContext.getResources(), rLargeIcon);

        Intent linkIntent = new Intent(appContext, MainTabActivity.class);
        linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        linkIntent.putExtra("LINKURL", uri);
        // Request code 1 (mainIntent has 0) with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // replaces its extras. Older push notifications therefore open with the newest link.
        NetFileApp.pushIntent = PendingIntent.getActivity(appContext, 1, linkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setLargeIcon(largeBmp);
        notificationBuilder.setSmallIcon(rSmallIcon);
        notificationBuilder.setContentIntent(NetFileApp.pushIntent);    // 클릭했을때의 Intent
        // Removes any progress bar and ongoing flag that download updates left on the shared
        // builder.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setChannelId("FCM_masagge");
        notificationBuilder.setAutoCancel(true);

        notificationManager.notify( nid, notificationBuilder.build());
    }

    /**
     * Shows an ongoing notification on the download channel that opens MainTabActivity through
     * mainIntent, always with the first icon frame because iconIndex is reset first.
     */
    public static void showDownloadStatus(int nid, String title, String msg, String uri) {
        //	Show Notification 0~5
        iconIndex = 0;

        int rSmallIcon = R.drawable.icon_16;
        int rLargeIcon = progressIcons[ iconIndex];
        Bitmap largeBmp = BitmapFactory.decodeResource( appContext.getResources(), rLargeIcon);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        notificationBuilder.setLargeIcon(largeBmp);
        notificationBuilder.setSmallIcon(rSmallIcon);
        notificationBuilder.setTicker(uri);
        notificationBuilder.setContentIntent(NetFileApp.mainIntent);    // 클릭했을때의 Intent
        notificationBuilder.setOngoing(true);
        notificationBuilder.setChannelId("NetFile Down Status");
        notificationBuilder.setAutoCancel(true);

        notificationManager.notify( nid, notificationBuilder.build());
    }

    /**
     * Does nothing when the dnNotification preference is off. While logged in, progress of 100 or
     * more shows the completion text, 0 to 99 shows msg with a 0 to 100 bar and the ongoing flag,
     * and a negative value such as message 1003's -1 changes nothing on the builder but still
     * re-posts it and advances the frame. While logged out it shows the logout text.
     */
    public static void updateDownloadNotification (int nid, String title, String msg, String uri, int progress) {
        if ( !dnNotification) {
            return;
        }
        if ( NetFileApp.loggedIn) {
            // The wrap is checked before the frame is used: after six updates iconIndex is 6 and
            // goes back to 0, so frames 0 to 5 repeat.
            if ( iconIndex == progressIcons.length) {
                iconIndex = 0;
            }
            // The completion branch does not set the ongoing flag, so it stays as the previous
            // call left it on the shared builder.
            if ( progress >= 100) {
                iconIndex = 0;
                notificationBuilder.setContentTitle( title);
                notificationBuilder.setContentText( "다운로드 완료");
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), progressIcons[iconIndex]));
                notificationBuilder.setSmallIcon(R.drawable.icon_16);
                notificationBuilder.setProgress(100, progress, false);
                notificationBuilder.setTicker( uri);
                notificationBuilder.setContentIntent(NetFileApp.mainIntent);
                notificationBuilder.setSound( null);
                notificationBuilder.setChannelId("NetFile Down Status");
                notificationBuilder.setAutoCancel(true);
            } else if ( progress >= 0) {
                notificationBuilder.setContentTitle( title);
                notificationBuilder.setContentText( msg);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), progressIcons[iconIndex]));
                notificationBuilder.setSmallIcon(R.drawable.icon_16);
                notificationBuilder.setProgress(100, progress, false);
                notificationBuilder.setTicker( uri);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setContentIntent(NetFileApp.mainIntent);
                notificationBuilder.setChannelId("NetFile Down Status");
                notificationBuilder.setAutoCancel(true);
            }
            notificationManager.notify( nid, notificationBuilder.build());
            // Advanced after notify, so the next in-progress update shows the next frame.
            iconIndex ++;
        }
        else {	//	로그아웃 상태
            iconIndex = 0;
            notificationBuilder.setContentTitle( title);
            notificationBuilder.setContentText( "로그아웃");
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), progressIcons[iconIndex]));
            notificationBuilder.setSmallIcon(R.drawable.icon_16);
            notificationBuilder.setTicker( uri);
            notificationBuilder.setContentIntent(NetFileApp.mainIntent);
            notificationBuilder.setSound( null);
            notificationBuilder.setChannelId("NetFile Down Status");
            notificationBuilder.setAutoCancel(true);
            notificationManager.notify( nid, notificationBuilder.build());
        }
    }

    public static NetClient getClient() {
        return netClient;
    }

    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadItem item;
            String state;
            String name;
            switch (msg.what) {
                case 1001: {
                    item = (DownloadItem)msg.obj;
                    state = "중지";
                    name = "FileBox";
                    updateDownloadNotification(1, item.getFileName(), state, name, item.getPercent());
                    break;
                }
                case 1002: {
                    item = (DownloadItem)msg.obj;
                    // The text is the formatted total size followed by the formatted downloaded
                    // size in parentheses.
                    state = StorageUtils.formatSize(item.getTotalSize()) + " (" + StorageUtils.formatSize(item.getDownloadedBytes()) + ")";
                    name = "FileBox";
                    updateDownloadNotification(1, item.getFileName(), state, name, item.getPercent());
                    break;
                }
                case 1003: {
                    updateDownloadNotification(1, "", "", "FileBox", -1);
                    break;
                }
            }
        }
    };

    /**
     * Posts the running-download notification and cancels id 1 at once, which leaves the shared
     * builder on the download channel with iconIndex at 0.
     */
    public void resetDownloadNotification() {
        showDownloadStatus(1, "파일박스 마이폴더", "파일박스 다운로드 실행중", "FileBox");
        notificationManager.cancel(1);
    }

    /**
     * serviceIntent stays null until onCreate sets it. Start and stop both call startService with
     * the same Intent, overwriting its p_value extra each time.
     */
    public void startDownloadService() {
        if ( serviceIntent != null) {
            serviceIntent.putExtra("p_value","START");
            startService(serviceIntent);
        }
    }

    public void stopDownloadService() {
        if ( serviceIntent != null) {
            serviceIntent.putExtra("p_value","STOP");
            startService(serviceIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The permitAll policy lets network and disk work on the main thread without StrictMode
        // penalties; the check is true on every version above Gingerbread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        appContext = getApplicationContext();
        instance = this;

        stringUtil = new StorageUtils(appContext);
        prefStore = new AppPreferences(appContext);
        logger = new StorageHelper(appContext);

        // savePath holds the save directory from preferences. It is created below, with a fallback
        // if that fails.
        NetFileApp.savePath = prefStore.getSavePath();
        NetFileApp.wifiOnly = prefStore.getWifiOnly();
        NetFileApp.autoDown = prefStore.getAutoDown();
        NetFileApp.downAlram = prefStore.getDownAlram();
        NetFileApp.dnNotification = prefStore.getDnNotification();
        NetFileApp.historyView = prefStore.getHistoryview();
        // loginRequired, passwordChangeRequired and autoStart are fixed to false at startup rather
        // than read from preferences.
        NetFileApp.loginRequired = false;
        NetFileApp.addTag = prefStore.getAddTag();
        NetFileApp.speedMod = prefStore.getSpeedMod();
        NetFileApp.passwordChangeRequired = false;

        NetFileApp.autoStart = false;

        // Logs the save path through the StorageHelper.
        logger.reportError( savePath);

        networkType = AppUtils.getNetworkType(appContext);

        notificationManager = ((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
        // The channel ids match the strings later passed to setChannelId. The download channel has
        // low importance with no sound or vibration.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            downloadChannel = new NotificationChannel("NetFile Down Status",  "NetFile Down Status", NotificationManager.IMPORTANCE_LOW);
            downloadChannel.enableLights(true);
            downloadChannel.setSound( null, null);
            downloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadChannel);

            NotificationChannel mChannel = new NotificationChannel("FCM_masagge", "FCM_masagge", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        if ( notificationManager != null) {
            // Clears notification ids 0 and 1 left over from an earlier process.
            notificationManager.cancel(0);
            notificationManager.cancel(1);
        }

        Intent notificationIntent = new Intent( this, MainTabActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("PARAM1","Notification");
        // Request code 0 keeps this separate from pushIntent, which uses 1. This intent carries
        // PARAM1 but no LINKURL, so MainTabActivity.handleIntent shows the download page.
        mainIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Built without a channel id, because each notification call sets its own.
        notificationBuilder = new NotificationCompat.Builder( appContext);

        // If the configured directory cannot be created, the app's default directory is used
        // instead.
        boolean success = StorageUtils.createDirectory( NetFileApp.savePath);
        if ( !success) {    //	MyFolder 생성 실패
            NetFileApp.savePath = StorageUtils.getNetFileDirectory();
        }
        // 버전 인식 처리 -------------------------------------------------------------------------
        long pre_version = Long.parseLong(prefStore.getAppVersion("20210119010101"));
        long cur_version = Long.parseLong("20210119010101");
        prefStore.setAppVersion("20210119010101");

        netClient = new NetClient(this);
        // 재생권한 처리
        NetFileApp.hasPermission = AppUtils.hasVideoPlayerInstalled( appContext);
        if ( !NetFileApp.hasPermission) {
            prefStore.setAddTag( false);
            NetFileApp.addTag = false;
        }

        //	Download Service 생성
        serviceIntent = new Intent(this, FDownloadService.class);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
