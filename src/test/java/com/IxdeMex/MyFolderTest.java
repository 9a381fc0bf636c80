/*
 * Drives the My Folder tab end to end against a local file server started for each test, with
 * folders and files written under serverRoot before the tabs open. Each test logs in through the
 * login fragment or the other sign-in activity. It then checks what the folder list, preferences,
 * download list database, dialogs and toasts show after taps and handler messages. Work done on
 * the command thread and the server is awaited with waitFor polls, so asserts read state only
 * after the list or flag has changed. Two tests instead exercise the packet header reader and a
 * duplicate login made by a second LoginThread.
 */
package com.IxdeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.IxdeMex.adapter.DownloadItem;
import com.IxdeMex.login.FileEntry;
import com.IxdeMex.login.LoginThread;
import com.IxdeMex.login.PacketBuffer;
import com.IxdeMex.util.DownloadListDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MyFolderTest extends AppTestBase {
    @Test
    public void loginListsTheRootFoldersAndRemembersTheId() throws Exception {
        startServer("2.5.1");
        write(new File(serverRoot, "docs/a.txt"), 10);
        new File(serverRoot, "photos").mkdir();
        openMainTabs();
        ((CheckBox) V4Fragment4.loginActivity.getView().findViewById(R.id.chkUserid)).setChecked(true);

        // The remember-id box was ticked before login, so the id is stored and the password is
        // stored empty, as the two asserts below expect.
        loginAndWaitForRoot();
        assertEquals(Arrays.asList("docs", "photos"), folderNames());
        // Login moves the fragment's inner pager to index 1; after a logout it is back at 0, as
        // the duplicate-login test checks.
        assertEquals(1, V4Fragment4.viewPager.getCurrentItem());
        assertEquals("u1", NetFileApp.prefStore.getMyfolderUserid());
        assertEquals("", NetFileApp.prefStore.getMyfolderPasswd());

        // A folder list request that finds no command thread starts one.
        MainTabActivity.fileCommandThread.stopLoop();
        // stopLoop ends the old loop before the field is cleared, so the listing below can only
        // come from a thread that the request starts itself.
        MainTabActivity.fileCommandThread = null;
        // Message 1006 carries the id of row 0, the docs folder, because root rows come as docs
        // then photos; the list then shows that folder's single file.
        main.handler.obtainMessage(1006, ((FileEntry) MyfolderActivity.instance.listView.getAdapter().getItem(0)).getId()).sendToTarget();
        waitFor(() -> folderNames().equals(Arrays.asList("a.txt")));
    }

    @Test
    public void loginRefusesMissingFieldsAWrongPasswordAndNoNetwork() throws Exception {
        startServer("2.5.1");
        openMainTabs();
        // An empty id is refused before any network work, so the toast can be read at once without
        // waiting.
        login("", "pw1");
        assertEquals("아이디를 입력하세요.", ShadowToast.getTextOfLatestToast());

        login("u1", "wrong");
        // A wrong password needs a server round trip, hence the wait for the toast instead of a
        // direct assert.
        waitFor(() -> "아이디 또는 비밀번호가 일치하지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(NetFileApp.loggedIn);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both Wi-Fi and mobile network info cleared the app sees no connection, so even
        // correct credentials get the connection toast.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        login("u1", "pw1");
        assertEquals("인터넷 연결을 확인하세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browseSelectAddToTheDownloadListAndDelete() throws Exception {
        startServer("2.5.1");
        new File(serverRoot, "photos").mkdir();
        write(new File(serverRoot, "docs/a.txt"), 100);
        File b = write(new File(serverRoot, "docs/b.txt"), 3000);
        openMainTabs();
        loginAndWaitForRoot();

        openFolder("docs", Arrays.asList("a.txt", "b.txt"));
        View row = MyfolderActivity.instance.listView.getAdapter().getView(1, null, MyfolderActivity.instance.listView);
        // b.txt is 3000 bytes: 3000 / 1024 = 2.9297, shown to two decimals as 2.93KB.
        assertEquals("2.93KB", ((TextView) row.findViewById(R.id.filesize)).getText().toString());
        MyfolderActivity.instance.upButton.performClick();
        waitFor(() -> folderNames().equals(Arrays.asList("docs", "photos")));
        openFolder("docs", Arrays.asList("a.txt", "b.txt"));

        // Select all, add to the download list: rows saved for the logged-in id, then the guide.
        MyfolderActivity.instance.selectButton.performClick();
        // selectButton ticked every row first, so both files go to the download list.
        MyfolderActivity.instance.downloadButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyfolderActivity.GuideDialog);
        List<DownloadItem> rows = new ArrayList<>();
        // Rows are read back from the database under the logged-in id, apart from the in-memory
        // DownloadFragment.items checked next.
        new DownloadListDatabase(main).loadItems(rows, "u1");
        assertEquals(2, rows.size());
        assertEquals(2, DownloadFragment.items.size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGuidOk).performClick();
        // Confirming the guide leaves the main tabs on index 1.
        assertEquals(1, MainTabActivity.viewPager.getCurrentItem());

        // Delete the checked file on the server; the folder reloads without it.
        tap(1);
        // tap(1) ticked only b.txt, so the confirmed delete removes just that file.
        MyfolderActivity.instance.deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> folderNames().equals(Arrays.asList("a.txt")));
        // The file is checked on the server's disk as well as in the list, so a delete that only
        // hid the row fails here.
        assertFalse(b.exists());
    }

    @Test
    public void aDeleteThatCannotReachTheServerIsNotTakenAsDone() throws Exception {
        startServer("2.5.1");
        write(new File(serverRoot, "docs/a.txt"), 100);
        openMainTabs();
        loginAndWaitForRoot();
        openFolder("docs", Arrays.asList("a.txt"));

        // Stopping the server after the folder opened makes the delete's request fail while the
        // list still holds a.txt.
        server.stop();
        tap(0);
        MyfolderActivity.instance.deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for 1004 first ensures the delete has been picked up, so the 1000 waited for
        // next comes after it rather than before it.
        waitFor(() -> MainTabActivity.fileCommandThread.getCommand() == 1004);
        // The failed delete, then any reload it asks for, run to their end.
        waitFor(() -> MainTabActivity.fileCommandThread.getCommand() == 1000);
        ShadowLooper.idleMainLooper();
        // The idle runs what the thread posted to the main looper, which may queue another reload;
        // this second wait and idle let that one finish too.
        waitFor(() -> MainTabActivity.fileCommandThread.getCommand() == 1000);
        ShadowLooper.idleMainLooper();
        // a.txt is still listed, so the failed delete did not drop the row.
        assertEquals(Arrays.asList("a.txt"), folderNames());
    }

    @Test
    public void aHeaderThatArrivesInTwoSegmentsIsReadWhole() throws Exception {
        PacketBuffer sent = new PacketBuffer();
        // Only the fields compared below are filled; the length field gets a single digit
        // character.
        System.arraycopy("1117".getBytes(), 0, sent.commandCode, 0, 4);
        sent.lengthField[0] = '9';
        System.arraycopy("stub".getBytes(), 0, sent.clientName, 0, 4);
        System.arraycopy("TOKEN1".getBytes(), 0, sent.clientToken, 0, 6);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sent.writePacket(new DataOutputStream(bytes));
        byte[] head = bytes.toByteArray();

        PacketBuffer read = new PacketBuffer();
        // SequenceInputStream hands out at most the current segment's bytes per read, so the first
        // 20 bytes and the next 44 arrive separately, and readPacket must keep reading across the
        // split to fill every field.
        read.readPacket(new DataInputStream(new SequenceInputStream(
                new ByteArrayInputStream(head, 0, 20), new ByteArrayInputStream(head, 20, 44))));
        assertArrayEquals(sent.lengthField, read.lengthField);
        assertArrayEquals(sent.clientName, read.clientName);
        assertArrayEquals(sent.clientToken, read.clientToken);
    }

    @Test
    public void aLoneRootFolderIsNotTakenAsTicked() throws Exception {
        startServer("2.5.1");
        // The root holds one folder with two files, so the list has exactly one row.
        write(new File(serverRoot, "유일폴더/a.txt"), 10);
        write(new File(serverRoot, "유일폴더/b.txt"), 10);
        openMainTabs();
        loginAndWaitForRoot();
        assertEquals(Arrays.asList("유일폴더"), folderNames());
        // The dialog showing now is kept to prove below that no new one opens.
        Dialog shown = ShadowDialog.getLatestDialog();

        // Nothing is ticked: Download adds nothing and Delete asks nothing.
        MyfolderActivity.instance.downloadButton.performClick();
        MyfolderActivity.instance.deleteButton.performClick();
        ShadowLooper.idleMainLooper();
        // The same dialog object means neither button opened a confirmation or guide dialog.
        assertEquals(shown, ShadowDialog.getLatestDialog());
        List<DownloadItem> rows = new ArrayList<>();
        new DownloadListDatabase(main).loadItems(rows, "u1");
        // Nothing was stored under u1 either.
        assertTrue(rows.isEmpty());
    }

    @Test
    public void theOtherSignInServiceLogsInWith9503() throws Exception {
        startServer("2.5.1");
        new File(serverRoot, "docs").mkdir();
        openMainTabs();
        // The button starts EtcLoginActivity by intent, so the test builds that activity from the
        // captured intent.
        V4Fragment4.loginActivity.getView().findViewById(R.id.idbtnNaverLogin).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EtcLoginActivity.class.getName(), intent.getComponent().getClassName());

        EtcLoginActivity service = Robolectric.buildActivity(EtcLoginActivity.class, intent).setup().get();
        service.accountInput.setText("u1");
        service.passwordInput.setText("pw1");
        service.loginButton.performClick();
        // Logging in there must also fill the My Folder list in the main tabs, checked in the same
        // wait.
        waitFor(() -> NetFileApp.loggedIn && folderNames().equals(Arrays.asList("docs")));
        assertEquals("u1", NetFileApp.pushUserName);
    }

    @Test
    public void linksOpenTheBrowserAndANewerVersionAsksForTheUpdate() throws Exception {
        // Server version 2.6.0, above the 2.5.1 the other tests use, makes opening the tabs show
        // the install-new-version alert.
        startServer("2.6.0");
        openMainTabs();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("신규 버젼을 설치해 주세요."));

        V4Fragment4.loginActivity.getView().findViewById(R.id.idJoin).performClick();
        // The join and find buttons each start a view intent whose data is the page address.
        assertEquals("https://www.appserver.example/member/member_input.jsp", shadowOf(main).getNextStartedActivity().getDataString());
        V4Fragment4.loginActivity.getView().findViewById(R.id.idFindUser).performClick();
        assertEquals("https://www.appserver.example/member/srch_idpw.jsp", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSecondLoginElsewhereLogsThisOneOut() throws Exception {
        startServer("2.5.1");
        new File(serverRoot, "docs").mkdir();
        openMainTabs();
        loginAndWaitForRoot();

        // A second client logs in with the same account while this app is still connected.
        LoginThread elsewhere = new LoginThread("u1", "pw1");
        assertTrue(elsewhere.connectAndLogin());
        // The duplicate login reaches the app asynchronously, so the test waits for the flag to
        // drop.
        waitFor(() -> !NetFileApp.loggedIn);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().startsWith("중복된 아이디"));
        // Both pagers are back at index 0.
        assertEquals(0, MainTabActivity.viewPager.getCurrentItem());
        assertEquals(0, V4Fragment4.viewPager.getCurrentItem());
        // disconnect ends the second client's connection before the test returns.
        elsewhere.disconnect();
    }
}
