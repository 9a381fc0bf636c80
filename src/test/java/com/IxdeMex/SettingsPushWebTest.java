/*
 * Covers the settings screen, logout from it, push notifications and the custom web view, each
 * through Robolectric-built activities and shadows. The settings tests click checkboxes and dialog
 * buttons, then read the values back from NetFileApp.prefStore and from a freshly built
 * SettingActivity, so both saving and redisplay are checked. The push tests deliver a
 * RemoteMessage to the service the package manager resolves for the messaging action, then inspect
 * the posted notification and its tap intent. The web view test calls the installed WebViewClient
 * and WebChromeClient directly and checks the intents, loads and view visibility they cause.
 */
package com.IxdeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class SettingsPushWebTest extends AppTestBase {
    static SettingActivity openSettings() {
        // setup() takes the activity through create, start and resume with no extras in its
        // intent.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static boolean checked(Activity activity, int id) {
        // The view is cast to CheckBox, so the id must belong to a checkbox or the cast throws
        // ClassCastException.
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreSavedAndShownAgain() {
        SettingActivity settings = openSettings();
        // The save path label is the prefix, a newline and NetFileApp.savePath.
        assertEquals("저장경로:\n" + NetFileApp.savePath, ((TextView) settings.findViewById(R.id.idSavePath)).getText().toString());
        // With no login the logout button is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.idBtnLogout).getVisibility());
        // Judged by the values asserted below, each click flips a default: auto download goes on,
        // the alert and history boxes go off, the speed option is selected and Wi-Fi only is asked
        // to go off.
        click(settings, R.id.idCkAutoDown);
        click(settings, R.id.idCkDownAlram);
        click(settings, R.id.idCkHistoryView);
        click(settings, R.id.idOptSpeed);
        click(settings, R.id.idCkOnlyWiFi);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Wi-Fi-only click asked for confirmation, accepted above; idling the main looper runs
        // whatever the dialog click posted before the values are read.
        ShadowLooper.idleMainLooper();
        click(settings, R.id.idClose_setting);
        // The close button finishes the activity.
        assertTrue(settings.isFinishing());

        assertTrue(NetFileApp.prefStore.getAutoDown());
        assertFalse(NetFileApp.prefStore.getDownAlram());
        assertFalse(NetFileApp.prefStore.getHistoryview());
        assertTrue(NetFileApp.prefStore.getSpeedMod());
        assertFalse(NetFileApp.prefStore.getWifiOnly());
        // A new activity reads the stored values, so these asserts check redisplay rather than the
        // old views.
        SettingActivity again = openSettings();
        assertTrue(checked(again, R.id.idCkAutoDown));
        assertFalse(checked(again, R.id.idCkDownAlram));
        assertFalse(checked(again, R.id.idCkHistoryView));
        assertFalse(checked(again, R.id.idCkOnlyWiFi));
        assertTrue(((RadioButton) again.findViewById(R.id.idOptSpeed)).isChecked());

        // Turning the download notification off clears the one shown; cancelling the Wi-Fi change keeps Wi-Fi only.
        click(again, R.id.idCkDnNotification);
        // Turning the download notification off saves false at once, with no dialog.
        assertFalse(NetFileApp.prefStore.getDnNotification());
        NotificationManager nm = (NotificationManager) again.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id the download notification is posted under in the push test below; none is
        // left after the change.
        assertEquals(null, shadowOf(nm).getNotification(1));
        // Wi-Fi only is off here: the first click turns it back on, the second asks to turn it
        // off, and BUTTON_NEGATIVE refuses.
        click(again, R.id.idCkOnlyWiFi);
        click(again, R.id.idCkOnlyWiFi);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling keeps both the box and the stored pref on.
        assertTrue(checked(again, R.id.idCkOnlyWiFi));
        assertTrue(NetFileApp.prefStore.getWifiOnly());
    }

    @Test
    public void logoutFromSettingsReturnsToTheLoginPage() throws Exception {
        startServer("2.5.1");
        new File(serverRoot, "docs").mkdir();
        openMainTabs();
        loginAndWaitForRoot();
        // Starting from page 2 makes the later assert of page 0 show a move made on the return
        // from settings.
        MainTabActivity.viewPager.setCurrentItem(2);
        main.findViewById(R.id.idTabSetting).performClick();
        // The tab starts SettingActivity by intent; the same intent is later passed to
        // receiveResult so the result matches that request.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Logged in, the screen shows the account line and a coin count of 0.
        assertEquals("u1 계정으로 로그인 중", ((TextView) settings.findViewById(R.id.idLoginid)).getText().toString());
        assertEquals("코인 : 0 Coin", ((TextView) settings.findViewById(R.id.idTimecoin)).getText().toString());

        click(settings, R.id.idBtnLogout);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the logout alert is confirmed and the looper idles, the flag drops, the button
        // hides and the folder list empties.
        ShadowLooper.idleMainLooper();
        assertFalse(NetFileApp.loggedIn);
        assertEquals(View.GONE, settings.findViewById(R.id.idBtnLogout).getVisibility());
        assertTrue(MyfolderActivity.instance.listView.getAdapter().isEmpty());

        settings.finish();
        // Pausing, delivering a cancelled result for the settings intent and resuming reproduces
        // the return from SettingActivity; the result handling then clears
        // MainTabActivity.settingActivity and goes to page 0.
        mainController.pause();
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        mainController.resume();
        assertEquals(null, MainTabActivity.settingActivity);
        assertEquals(0, MainTabActivity.viewPager.getCurrentItem());
    }

    @Test
    public void aPushMessageIsNotifiedAndItsTapOpensItsLink() throws Exception {
        MainTabActivity tabs = openMainTabs();
        // The TITLE, MSG and LINKURL data become the notification's title, text and tap link, as
        // the asserts below show.
        RemoteMessage message = new RemoteMessage.Builder("app").addData("TITLE", "새 파일").addData("MSG", "받아 보세요")
                .addData("LINKURL", "market://details?id=com.example.viewer").build();
        // Delivered as the messaging library does, to the one service resolved for its action.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(tabs.getPackageName());
        // The service class is looked up from the action rather than named, so the test reaches
        // whichever service the app declares for it.
        String service = tabs.getPackageManager().resolveService(event, 0).serviceInfo.name;
        // buildService creates the service without starting it, and onMessageReceived is called
        // directly with the message.
        Robolectric.buildService(Class.forName(service).asSubclass(FirebaseMessagingService.class)).get().onMessageReceived(message);

        NotificationManager nm = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is the push.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("새 파일", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("받아 보세요", notification.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent behind the content PendingIntent is what a tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainTabActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainTabActivity> top = Robolectric.buildActivity(MainTabActivity.class).setup();
        // Delivering the tap intent to a running MainTabActivity opens its link with a view
        // intent.
        top.newIntent(tap);
        assertEquals("market://details?id=com.example.viewer", shadowOf(top.get()).getNextStartedActivity().getDataString());
        // A plain intent without the link instead selects page 1 once the looper runs.
        top.newIntent(new Intent(top.get(), MainTabActivity.class));
        ShadowLooper.idleMainLooper();
        assertEquals(1, MainTabActivity.viewPager.getCurrentItem());
    }

    @Test
    public void aPushAfterADownloadNotificationKeepsNeitherItsProgressNorItsTap() {
        // Both flags are set directly so the download notification shows without a real download.
        NetFileApp.loggedIn = true;
        NetFileApp.dnNotification = true;
        // The download notification goes under id 1 at 50 percent, the push under id 2.
        NetFileApp.updateDownloadNotification(1, "a.txt", "50%", "FileBox", 50);
        NetFileApp.showPushNotification(2, "새 파일", "받아 보세요", "market://details?id=com.example.viewer");

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification push = shadowOf(nm).getNotification(2);
        // The push must be neither ongoing nor carry a progress maximum, and the download's tap
        // intent must not gain the push's link extra, so nothing carries over between the two
        // notifications built one after the other.
        assertEquals(0, push.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(0, push.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Intent downloadTap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(null, downloadTap.getStringExtra("LINKURL"));
    }

    @Test
    public void theWebViewHandsOnVideoAndApkLinksAndShowsItsProgress() {
        // A bare Activity hosts the view; getLayout returns the wrapper holding the web view,
        // progress bar and fullscreen frame.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomWebView web = new CustomWebView(activity);
        activity.setContentView(web.getLayout());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // True means the client took the URL itself: mp4 becomes a video intent typed video/mp4,
        // apk a view intent with the address, and an ordinary page loads in the same web view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/clip.mp4"));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/mp4", video.getType());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/app.apk"));
        assertEquals("https://www.example.com/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/page.html"));
        assertEquals("https://www.example.com/page.html", shadowOf(web).getLastLoadedUrl());
        // With no app to take them, video and apk links stay in the web view.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/clip.mp4"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/app.apk"));

        // Progress goes to the horizontal bar and the page title to the activity title.
        chrome.onProgressChanged(web, 40);
        assertEquals(40, ((ProgressBar) web.getLayout().findViewById(R.id.progress_horizontal)).getProgress());
        chrome.onReceivedTitle(web, "제목");
        assertEquals("제목", activity.getTitle().toString());

        // A one-element array lets the anonymous callback record its argument.
        boolean[] allowed = {false};
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        });
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(allowed[0]);

        FrameLayout fullscreen = web.getLayout().findViewById(R.id.fullscreen_custom_content);
        View video2 = new View(activity);
        // A custom view swaps visibility: the fullscreen frame appears and the web view hides;
        // hiding it reverses both.
        chrome.onShowCustomView(video2, () -> { });
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
