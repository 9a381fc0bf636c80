/*
 * Gives the app's Robolectric tests a host to run in: each test starts with fake Wi-Fi and storage
 * permission set up, then uses helpers to start the stub server, open the main tabs, log in and
 * move through folders by driving the real views. Waiting is done by polling: the main looper is
 * idled, the condition is checked, and the test sleeps so the app's worker threads can progress.
 * hostTearDown stops the login and file-command threads before the server.
 */
package com.IxdeMex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.IxdeMex.login.FileEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * Runs the app as its host: Wi-Fi connected, storage granted, the first-run manual already seen,
 * and the stub file server on 127.0.0.1 (server.host). The app keeps its state in statics, which
 * the host's process would lose; they are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Each test gets a fresh directory, removed afterwards; the server's files are written under
     * it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected StubServer server;
    protected File serverRoot;
    protected MainTabActivity main;
    protected ActivityController<MainTabActivity> mainController;

    @Before
    public void hostSetUp() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi type, subtype 0, available and connected; it is set both as the Wi-Fi entry and as
        // the active network, so either lookup finds it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Marking the tutorial as seen keeps the first-run manual dialog from opening over the
        // tabs.
        NetFileApp.prefStore.setTutorial();
    }

    /** Serves the folder's sub-folders to the account u1 / pw1, with this version XML. */
    protected void startServer(String version) throws IOException {
        // newFolder fails if "server" already exists, so startServer can run only once per test.
        serverRoot = tmp.newFolder("server");
        server = StubServer.start(serverRoot, Collections.singletonMap("u1", "pw1"), 13000, 80, version);
    }

    protected static File write(File file, int size) throws IOException {
        // Creates missing folders, e.g. docs/ under the server root.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Bytes cycle through a to z, so the content depends on position: byte 27 is 27 % 26 =
            // 1, giving 'b'.
            for (int i = 0; i < size; i++) out.write('a' + i % 26);
        }
        return file;
    }

    protected MainTabActivity openMainTabs() {
        // setup() takes the activity through create, start and resume and makes it visible.
        mainController = Robolectric.buildActivity(MainTabActivity.class).setup();
        main = mainController.get();
        // Reported before the queue is drained, so work posted during startup already sees the
        // tabs on top.
        reportTopActivity(main);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The host reports the main tabs as the top activity of the app's task. */
    private static void reportTopActivity(MainTabActivity main) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(main, MainTabActivity.class);
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Types the id and password into the login page and presses the login button. */
    protected void login(String id, String password) {
        // The login page is reached through a static field, so openMainTabs must run first.
        LoginActivity page = V4Fragment4.loginActivity;
        ((EditText) page.getView().findViewById(R.id.idUserid)).setText(id);
        ((EditText) page.getView().findViewById(R.id.idPasswd)).setText(password);
        page.getView().findViewById(R.id.idbtnLogin).performClick();
    }

    protected void loginAndWaitForRoot() {
        login("u1", "pw1");
        // Ready once login is flagged, the current folder id is "0", the list has rows, and none
        // of them is named "내 웹하드".
        waitFor(() -> NetFileApp.loggedIn && MyfolderActivity.currentFolderId.equals("0")
                && !folderNames().isEmpty() && !folderNames().contains("내 웹하드"));
    }

    protected static List<String> folderNames() {
        List<String> names = new ArrayList<>();
        ListView list = MyfolderActivity.instance.listView;
        // Reads names from the adapter rather than from child views, so rows that are off screen
        // count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileEntry) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps a row of the My Folder list. */
    protected static void tap(int position) {
        ListView list = MyfolderActivity.instance.listView;
        // Builds the row view from the adapter and passes the position as both position and id,
        // which fires the list's item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected static void openFolder(String name, List<String> expected) {
        // The name must be listed; otherwise indexOf gives -1 and the tap goes to an invalid row.
        tap(folderNames().indexOf(name));
        // Waits until the list shows exactly the expected names, in that order.
        waitFor(() -> folderNames().equals(expected));
    }

    /** How many of this process's open descriptors point at a target starting with the prefix. */
    static long openHandles(String prefix) {
        // Linux only: each entry in /proc/self/fd is a symlink to what the descriptor refers to, a
        // file path or a "socket:[inode]" name.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(prefix);
                } catch (IOException e) {
                    // A descriptor that closes between the listing and the read is skipped instead
                    // of failing the count.
                    return false;
                }
            }).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lets the main looper and the app's threads run until the condition holds (20 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // The condition is checked after idling, so messages that worker threads posted to the
            // main thread are handled first.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** Lets the app's threads run, the main looper not, until the handler holds a message of this kind. */
    protected static void waitForMessage(android.os.Handler handler, int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The main looper is never idled here, so the message stays queued for the test to
        // inspect.
        while (!handler.hasMessages(what)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    @After
    public void hostTearDown() {
        if (MainTabActivity.loginThread != null) {
            // Clearing running before disconnect lets the thread's loop end instead of treating
            // the closed connection as a failure.
            MainTabActivity.loginThread.running = false;
            MainTabActivity.loginThread.disconnect();
        }
        if (MainTabActivity.fileCommandThread != null) MainTabActivity.fileCommandThread.stopLoop();
        // The server is stopped only after both worker threads, so neither is cut off in the
        // middle of a request.
        if (server != null) server.stop();
        MainTabActivity.loginThread = null;
        MainTabActivity.fileCommandThread = null;
        MainTabActivity.settingActivity = null;
        // The root folder id "0" is the same value loginAndWaitForRoot waits for.
        MyfolderActivity.currentFolderId = "0";
        NetFileApp.loggedIn = false;
        NetFileApp.downloading = false;
        NetFileApp.loginId = "";
        NetFileApp.showDuplicateOnResume = false;
        NetFileApp.pushEnabled = false;
        NetFileApp.useKmPlayer = false;
        NetFileApp.coinAmount = "0";
        NetFileApp.expireDate = "";
        StorageSearchActivity.navigating = false;
    }
}
