/*
 * Launches the app from IntroActivity and follows what the host would see: a version toast, a fade
 * that finishes the intro within 2.5 s of looper time and opens the next activity, and a
 * home-screen shortcut broadcast. It then exercises the four-tab main screen with its tab, Back
 * and link buttons. Because this class does not extend AppTestBase, the tutorial flag is not set
 * in advance and the manual dialog appears. A second test installs a package named com.NetFileMob,
 * so the launch goes first to AppDeleteActivity, which asks for an uninstall and continues to the
 * main tabs once the result returns.
 */
package com.IxdeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.widget.Button;

import com.IxdeMex.util.AppDeleteActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Starts the app from IntroActivity and returns the activity its fade-in opens. */
    static Intent launch() {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The version toast is shown during setup, before the fade starts.
        assertEquals("2.5.1", ShadowToast.getTextOfLatestToast());
        // Advances the main looper's clock by 2.5 s, so the delayed work runs and finishes the
        // intro.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(intro.isFinishing());
        // The intro chooses which activity comes next; the tests assert which one it is.
        return shadowOf(intro).getNextStartedActivity();
    }

    @Test
    public void launchOpensTheFourMainTabs() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = launch();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        // The first launch broadcasts the launcher's install-shortcut action.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());

        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // The pager holds four pages, indices 0 to 3.
        assertEquals(4, MainTabActivity.viewPager.getAdapter().getCount());

        // The first-run manual shows once; its close button stores that.
        Button close = ShadowDialog.getLatestDialog().findViewById(R.id.idbtnCloseMenual);
        // Closing the dialog stores the tutorial flag, which keeps the manual from showing on
        // later starts.
        close.performClick();
        assertTrue(NetFileApp.prefStore.getTutorial());

        main.findViewById(R.id.idTabStorage).performClick();
        // The Storage tab is page 2; the History tab's selection below follows a page change made
        // in code, so tab state tracks the pager.
        assertEquals(2, MainTabActivity.viewPager.getCurrentItem());
        assertTrue(main.findViewById(R.id.idTabStorage).isSelected());
        MainTabActivity.viewPager.setCurrentItem(3);
        assertTrue(main.findViewById(R.id.idTabHistory).isSelected());
        assertFalse(main.findViewById(R.id.idTabStorage).isSelected());

        // Back returns pages 1-3 to page 0; logged out, a second Back within 1.5 s exits.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // From page 3 the first Back goes to page 0.
        ShadowLooper.idleMainLooper();
        assertEquals(0, MainTabActivity.viewPager.getCurrentItem());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // On page 0 this press does not finish the activity yet; the next one, made at once, does.
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The views still respond after finishing; the web button sends an ACTION_VIEW intent.
        main.findViewById(R.id.idNetFileWeb).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.idTabSetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A second start neither adds the shortcut nor shows the manual again.
        shadowOf(app).clearBroadcastIntents();
        ShadowDialog.reset();
        // Launches again in the same test; the preferences now hold the state that the first start
        // saved.
        Robolectric.buildActivity(MainTabActivity.class, launch()).setup();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anOldAppIsRemovedBeforeTheMainTabsOpen() {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.NetFileMob";
        // The shadow package manager now reports com.NetFileMob as installed, which sends the
        // launch to AppDeleteActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        Intent next = launch();
        assertEquals(AppDeleteActivity.class.getName(), next.getComponent().getClassName());

        AppDeleteActivity delete = Robolectric.buildActivity(AppDeleteActivity.class, next).setup().get();
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        // The guide message reports how many old apps are installed, here 1.
        assertTrue(shadowOf(guide).getMessage().toString().contains("[설치된 앱 : 1]"));
        // The positive button starts an ACTION_DELETE intent whose data is
        // "package:com.NetFileMob".
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent uninstall = shadowOf(delete).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.NetFileMob", uninstall.getDataString());

        // The package is removed before the result arrives, so the activity's check finds it gone
        // and moves on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.NetFileMob");
        // Delivers RESULT_OK to the activity as the answer to the uninstall request.
        shadowOf(delete).receiveResult(uninstall, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(MainTabActivity.class.getName(), shadowOf(delete).getNextStartedActivity().getComponent().getClassName());
        assertTrue(delete.isFinishing());
    }
}
