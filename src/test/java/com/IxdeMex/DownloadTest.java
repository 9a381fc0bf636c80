/*
 * Drives the Download tab end to end against the stub server. Files are picked in My Folder, and
 * the download button starts FDownloadService through a started-service intent that the test
 * delivers itself, because Robolectric only records such intents. The tests then check the files
 * on disk, the stored download list, the notification, and that handles are released. Other tests
 * cover stopping and resuming a partial file, the row and bulk buttons of the list, how rows in
 * DownloadListDatabase are reloaded after login, and a restart request when the service ends
 * mid-download.
 */
package com.IxdeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.IxdeMex.adapter.DownloadItem;
import com.IxdeMex.adapter.DownloadState;
import com.IxdeMex.util.AppUtils;
import com.IxdeMex.util.DownloadListDatabase;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {
    /**
     * A single controller per test, so every intent reaches the same service instance.
     */
    ServiceController<FDownloadService> service;

    /** The host's part of startService: runs FDownloadService with the intent the app sent. */
    String deliverServiceIntent() {
        // Takes the oldest startService intent that Robolectric recorded but did not run.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is created on the first call only; each intent then goes to onStartCommand
        // with flags 0 and start id 1.
        if (service == null) service = Robolectric.buildService(FDownloadService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        // The "p_value" extra carries the command, such as START or STOP.
        return intent.getStringExtra("p_value");
    }

    /** Logs in, opens "docs" and adds all its files to the download list, then shows the tab. */
    void addDocsToTheDownloadList(String... files) {
        openMainTabs();
        loginAndWaitForRoot();
        openFolder("docs", Arrays.asList(files));
        MyfolderActivity.instance.selectButton.performClick();
        MyfolderActivity.instance.downloadButton.performClick();
        // Adding happens asynchronously; wait until the fragment's static list holds one item per
        // file.
        waitFor(() -> DownloadFragment.items.size() == files.length);
        main.findViewById(R.id.idTabDownload).performClick();
    }

    void pressDownload() {
        // The same button both starts and stops downloads; idling runs the work the click posts.
        DownloadFragment.instance.getView().findViewById(R.id.idDownStop).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsTheCheckedFilesWhole() throws Exception {
        startServer("2.5.1");
        File a = write(new File(serverRoot, "docs/a.txt"), 70000);
        File b = write(new File(serverRoot, "docs/b.txt"), 1234);
        addDocsToTheDownloadList("a.txt", "b.txt");
        // Paid partner content is refused by the coin check: the account holds no coins.
        DownloadFragment.instance.addNewItem("u1", "paid/c.mp4", "c.mp4", "5000", "Y", "0", "20260101",
                NetFileApp.savePath, AppUtils.getCurrentDate(), "100", true);

        // Counts open sockets beforehand, so the later check can tell whether the download's
        // connections were closed.
        long sockets = openHandles("socket:");
        pressDownload();
        assertEquals("START", deliverServiceIntent());
        // downloading goes false once the queue ends, and the app then sends STOP to the service.
        waitFor(() -> !NetFileApp.downloading);
        assertEquals("STOP", deliverServiceIntent());
        // The downloader lets go of the files and connections it used.
        assertEquals(0, openHandles(new File(NetFileApp.savePath, "a.txt").getCanonicalPath()));
        // Sockets may close a little after the download ends, so this is waited for rather than
        // asserted at once.
        waitFor(() -> openHandles("socket:") <= sockets);

        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(NetFileApp.savePath, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(NetFileApp.savePath, "b.txt").toPath()));
        assertEquals("체크 항목, 다운로드 작업완료.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a.txt", "b.txt"), StorageTest.names());
        // Finished rows leave the list; only the refused paid row stays, with a coin error, and it
        // is still stored.
        assertEquals(1, DownloadFragment.items.size());
        DownloadItem paid = DownloadFragment.items.get(0);
        assertEquals(DownloadState.DOWN_COIN_ERROR, paid.getState());
        List<DownloadItem> rows = new ArrayList<>();
        new DownloadListDatabase(main).loadItems(rows, "u1");
        assertEquals(1, rows.size());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 ends up showing the last file downloaded, b.txt.
        Notification progress = shadowOf(nm).getNotification(1);
        assertEquals("b.txt", progress.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopHaltsTheDownloadAndTheNextOneResumes() throws Exception {
        startServer("2.5.1");
        // At 2,500,000 bytes the download is still running when the local file passes 100,000
        // bytes.
        File big = write(new File(serverRoot, "docs/big.bin"), 2500000);
        addDocsToTheDownloadList("big.bin");
        File local = new File(NetFileApp.savePath, "big.bin");

        pressDownload();
        deliverServiceIntent();
        waitFor(() -> local.length() > 100000);
        pressDownload();
        assertEquals("STOP", deliverServiceIntent());
        // A stopped row returns to DOWN_READY, and its partial file stays shorter than the source.
        waitFor(() -> DownloadFragment.items.get(0).getState() == DownloadState.DOWN_READY);
        long stoppedAt = local.length();
        assertTrue(stoppedAt < big.length());
        // The length is unchanged 300 ms later, which shows that nothing is still writing to the
        // file.
        Thread.sleep(300);
        assertEquals(stoppedAt, local.length());
        // The row's play button hands the part already on disk to a viewer app.
        DownloadFragment.instance.onPlayClick(0);
        // The viewer intent must read back exactly the bytes that are on disk so far.
        assertArrayEquals(Files.readAllBytes(local.toPath()), StorageTest.readAll(shadowOf(main).getNextStartedActivity()));

        // The next press resumes; the finished file must match the source byte for byte, with no
        // part written twice.
        pressDownload();
        deliverServiceIntent();
        waitFor(() -> !NetFileApp.downloading);
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void theListHoldsTheUsersStoredRowsToCheckResetAndDelete() throws Exception {
        startServer("2.5.1");
        new File(serverRoot, "docs").mkdir();
        DownloadListDatabase store = new DownloadListDatabase(RuntimeEnvironment.getApplication());
        // Three rows for u1 and one for u2; after u1 logs in, only u1's three rows appear.
        for (String[] row : new String[][] {{"u1", "k1", "one.txt"}, {"u1", "k2", "two.txt"}, {"u1", "k3", "three.txt"}, {"u2", "k4", "four.txt"}}) {
            store.saveItem("1", row[1], row[2], row[0], "/sdcard/Netfile", "20260101", "100", "N", "0", "20260101", "docs", 5);
        }
        openMainTabs();
        loginAndWaitForRoot();
        waitFor(() -> DownloadFragment.items.size() == 3);
        ListView list = DownloadFragment.instance.getView().findViewById(R.id.idDownlist);

        // Select all toggles: every row starts checked, so the first press clears them all.
        DownloadFragment.instance.getView().findViewById(R.id.idListSel).performClick();
        assertFalse(DownloadFragment.items.get(0).getActive());
        // Tapping a row's item area turns its check back on.
        list.getAdapter().getView(0, null, list).findViewById(R.id.idDownitem).performClick();
        assertTrue(DownloadFragment.items.get(0).getActive());

        DownloadFragment.items.get(1).setState(DownloadState.DOWN_ERROR);
        // A finished row drawn into a row recycled from an error row loses the error look.
        DownloadFragment.items.get(0).setState(DownloadState.DOWN_SUCCESS);
        // Row 1's view is passed as convertView for row 0, so the adapter reuses a view that was
        // drawn in the error state.
        View finished = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals(View.GONE, finished.findViewById(R.id.idBtnStatus).getVisibility());
        assertNotEquals(Color.parseColor("#F14F3D"), ((TextView) finished.findViewById(R.id.transinfo_txt)).getCurrentTextColor());
        // The status button on an error row resets it to DOWN_READY.
        list.getAdapter().getView(1, null, list).findViewById(R.id.idBtnStatus).performClick();
        assertEquals(DownloadState.DOWN_READY, DownloadFragment.items.get(1).getState());

        // Row 2's own delete button removes just that row.
        list.getAdapter().getView(2, null, list).findViewById(R.id.idBtnDel).performClick();
        // The list lays out its rows before the next tap, as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // No layout is pending, so the forced measure below starts from a settled list.
        assertFalse(list.isLayoutRequested());
        // The worker waits for the lock while the UI thread measures the list, and deletes before
        // that layout pass ends.
        DownloadFragment.instance.beginExclusive();
        DownloadFragment.instance.getView().findViewById(R.id.idListDel).performClick();
        list.forceLayout();
        // EXACTLY specs at the list's current size make the pass use the same dimensions as the
        // real layout.
        list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
        DownloadFragment.instance.endExclusive();
        // Polls for up to 500 × 20 ms = 10 s without idling the main looper, so the worker's
        // delete finishes while the layout pass is still open.
        for (int i = 0; i < 500 && DownloadFragment.items.size() != 1; i++) Thread.sleep(20);
        // Layout then runs on the already changed item list.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        waitFor(() -> DownloadFragment.items.size() == 1);
        List<DownloadItem> rows = new ArrayList<>();
        store.loadItems(rows, "u1");
        // The bulk delete also removed the rows from the database, leaving one, the same row still
        // shown.
        assertEquals(1, rows.size());
        assertEquals(DownloadFragment.items.get(0).getFileName(), rows.get(0).getFileName());
        store.loadItems(rows, "u2");
        // rows still holds u1's row, so the count of 2 means u2's single stored row was added to
        // it.
        assertEquals(2, rows.size());
    }

    @Test
    public void storedRowsComeBackWithUniqueNamesAndTheDefaultFolderForAnEmptyPath() throws Exception {
        startServer("2.5.1");
        new File(serverRoot, "docs").mkdir();
        DownloadListDatabase store = new DownloadListDatabase(RuntimeEnvironment.getApplication());
        store.saveItem("1", "k1", "same.txt", "u1", "/sdcard/Netfile", "20260101", "100", "N", "0", "20260101", "docs", 5);
        // Two rows share a file name; on reload the second gets "(1)" before the extension.
        store.saveItem("1", "k2", "same.txt", "u1", "/sdcard/Netfile", "20260101", "100", "N", "0", "20260101", "docs", 5);
        // An empty save path falls back to external storage plus "/Filebox", whether the first
        // argument is "1" or "0".
        store.saveItem("1", "k3", "file.txt", "u1", "", "20260101", "100", "N", "0", "20260101", "docs", 5);
        store.saveItem("0", "k4", "folder.txt", "u1", "", "20260101", "100", "N", "0", "20260101", "docs", 5);
        openMainTabs();
        loginAndWaitForRoot();
        waitFor(() -> DownloadFragment.items.size() == 4);

        assertEquals("same.txt", DownloadFragment.items.get(0).getFileName());
        assertEquals("same(1).txt", DownloadFragment.items.get(1).getFileName());
        String fallback = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Filebox";
        assertEquals(fallback, DownloadFragment.items.get(2).getSaveDir());
        assertEquals(fallback, DownloadFragment.items.get(3).getSaveDir());
    }

    @Test
    public void theServiceIsStartedAgainWhenTheSystemEndsItWhileDownloading() {
        // The app's own call records the start intent, and the delivery that follows creates the
        // service.
        NetFileApp.instance.startDownloadService();
        deliverServiceIntent();
        // Marks a download as running, so destroying the service should lead to a restart request.
        NetFileApp.downloading = true;
        service.destroy();
        // The restart request is posted, so the looper has to run before the intent is recorded.
        ShadowLooper.idleMainLooper();
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FDownloadService.class.getName(), again.getComponent().getClassName());
        assertEquals("RESTART", again.getStringExtra("p_value"));
    }
}
