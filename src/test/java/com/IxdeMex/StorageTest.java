/*
 * Exercises the local storage tab and the save-folder chooser against files written under
 * NetFileApp.savePath before the tabs open. Listing is asynchronous, so names() and rows() wait
 * for the loading flag or the list's enabled state before reading adapter rows. menu() opens a
 * row's popup by long click and fires a menu item through its listener. Tests cover navigation,
 * opening files in viewers and in outside apps through content addresses, rename and delete, zip
 * extraction with and without a password, and choosing a new save folder, checking files on disk
 * as well as list rows.
 */
package com.IxdeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.IxdeMex.adapter.FileItem;
import com.IxdeMex.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class StorageTest extends AppTestBase {
    static ListView list() {
        return StorageSearchActivity.instance.getView().findViewById(R.id.idFileList);
    }

    static List<String> names() {
        // Waits until StorageSearchActivity.navigating is false so the rows read belong to the
        // finished listing, then takes each FileItem's name in adapter order.
        waitFor(() -> !StorageSearchActivity.navigating);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) names.add(((FileItem) list().getAdapter().getItem(i)).getName());
        return names;
    }

    static TextView name(String name) {
        // The name must be listed, since indexOf gives -1 otherwise; a fresh row view is built for
        // it each call.
        return list().getAdapter().getView(names().indexOf(name), null, list()).findViewById(R.id.idFilename);
    }

    static void menu(String name, int item) {
        // The long click opens the popup; the item's listener is then called directly, as a menu
        // tap would.
        name(name).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    static File home(String path) {
        // savePath is read at call time, so paths follow a changed save folder.
        return new File(NetFileApp.savePath, path);
    }

    /** What an app the intent is sent to reads from its address, with the grant it carries. */
    static byte[] readAll(Intent intent) throws Exception {
        // The intent must grant read access, or a receiving app could not open the content
        // address.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(intent.getData())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void listsTheSaveFolderOpensFoldersAndTheStorageRoots() throws Exception {
        write(home("sub/x.txt"), 10);
        write(home("a.txt"), 10);
        write(home("Book.zip"), 10);
        openMainTabs();
        // Folders come first, then files in character-code order, so Book.zip (B is 66) precedes
        // a.txt (a is 97).
        assertEquals(Arrays.asList("sub", "Book.zip", "a.txt"), names());
        assertTrue(((TextView) StorageSearchActivity.instance.getView().findViewById(R.id.idRootStorage)).getText().toString().startsWith("내부 : 남은용량"));

        name("sub").performClick();
        // The worker's rows reach the list through the handler; until then list and adapter agree.
        waitForMessage(StorageSearchActivity.instance.loadHandler, 0);
        assertEquals(list().getCount(), list().getAdapter().getCount());
        // Inside a subfolder the first row is .., which leads back up.
        assertEquals(Arrays.asList("..", "x.txt"), names());
        name("..").performClick();
        assertEquals(Arrays.asList("sub", "Book.zip", "a.txt"), names());

        // An empty path lists the storage roots, here only the internal one.
        StorageSearchActivity.instance.navigateTo("");
        assertEquals(Arrays.asList("내장 저장공간"), names());
        name("내장 저장공간").performClick();
        assertTrue(names().contains(new File(NetFileApp.savePath).getName()));
        // Opening that root lists a folder containing the save folder, and row 0 carries the root
        // path itself.
        assertEquals(StorageUtils.getRootPath(), ((FileItem) list().getAdapter().getItem(0)).getPath());
    }

    @Test
    public void opensEachFileInItsViewerAndMakesAHistoryRow() throws Exception {
        // Six 10-byte files, one for each kind of viewer checked below.
        for (String file : new String[] {"c.zip", "p.jpg", "t.txt", "d.pdf", "m.mp4", "s.mp3"}) write(home(file), 10);
        openMainTabs();
        // Zip archives and images open CommicActivity, text TextviewActivity and pdf
        // PdfViewerActivity, each with the file path in the CONTENT extra.
        String[][] expected = {{"c.zip", CommicActivity.class.getName()}, {"p.jpg", CommicActivity.class.getName()},
                {"t.txt", TextviewActivity.class.getName()}, {"d.pdf", PdfViewerActivity.class.getName()}};
        for (String[] e : expected) {
            int position = names().indexOf(e[0]);
            list().getAdapter().getView(position, null, list()).findViewById(R.id.idSearchPlay).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(e[1], intent.getComponent().getClassName());
            assertEquals(home(e[0]).getPath(), intent.getStringExtra("CONTENT"));
        }
        // Viewer apps get a content:// address they may read the file through.
        list().getAdapter().getView(names().indexOf("m.mp4"), null, list()).findViewById(R.id.idSearchPlay).performClick();
        // Video goes through a chooser whose wrapped intent carries the content address; the bytes
        // read through it must equal the file's.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent video = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(Files.readAllBytes(home("m.mp4").toPath()), readAll(video));
        list().getAdapter().getView(names().indexOf("s.mp3"), null, list()).findViewById(R.id.idSearchPlay).performClick();
        // Audio starts its view intent directly, without a chooser.
        assertArrayEquals(Files.readAllBytes(home("s.mp3").toPath()), readAll(shadowOf(main).getNextStartedActivity()));
        // With the player flag set, the same video goes to the player package asserted below, with
        // the same content address.
        NetFileApp.useKmPlayer = true;
        list().getAdapter().getView(names().indexOf("m.mp4"), null, list()).findViewById(R.id.idSearchPlay).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("com.kmplayer", player.getPackage());
        assertEquals(video.getData(), player.getData());
        // Opening d.pdf left a history row under the save folder whose name field holds pdf.
        assertEquals("pdf", new com.IxdeMex.util.BookHistoryDatabase(main).findHistory(NetFileApp.savePath, "d.pdf").name);

        // Deleting the file behind a listed row makes the open fail with a toast, and the row is
        // dropped.
        home("t.txt").delete();
        list().getAdapter().getView(names().indexOf("t.txt"), null, list()).findViewById(R.id.idSearchPlay).performClick();
        assertEquals("파일이 존재하지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(names().contains("t.txt"));
    }

    @Test
    public void renameKeepsTheExtensionAndDeleteRemovesFilesAndFolders() throws Exception {
        write(home("sub/x.txt"), 10);
        write(home("old.txt"), 10);
        write(home("b.jpg"), 10);
        write(home("keep.bin"), 10);
        write(home("page.html"), 10);
        openMainTabs();

        // Rename takes a base name only and keeps the old .txt extension, giving new.txt, which
        // sorts after keep.bin.
        menu("old.txt", R.id.menu_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.idRenameEdit)).setText("new");
        rename.findViewById(R.id.idbtnRenameOK).performClick();
        assertEquals("리네임 완료.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("sub", "b.jpg", "keep.bin", "new.txt", "page.html"), names());

        // The folder delete removes sub together with its contents.
        menu("sub", R.id.menu_selectdel);
        ShadowDialog.getLatestDialog().findViewById(R.id.idbtnDelFile).performClick();
        assertFalse(home("sub").exists());
        assertEquals(Arrays.asList("b.jpg", "keep.bin", "new.txt", "page.html"), names());

        // Select all, delete selected: files of a known kind go, "etc" files stay.
        StorageSearchActivity.instance.getView().findViewById(R.id.idSilChk).performClick();
        // idSilChk selects every row; idSilDel asks for confirmation before deleting.
        StorageSearchActivity.instance.getView().findViewById(R.id.idSilDel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // keep.bin stays, while the .txt, .jpg and .html files go.
        assertEquals(Arrays.asList("keep.bin"), names());
        assertFalse(home("new.txt").exists());
        assertFalse(home("b.jpg").exists());
        assertFalse(home("page.html").exists());
    }

    @Test
    public void unzipsPlainAndPasswordZips() throws Exception {
        // The plain zip has three entries: a file, a directory entry and a file inside that
        // directory.
        byte[] page = "page one".getBytes("UTF-8");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(home("plain.zip")))) {
            zip.putNextEntry(new ZipEntry("p1.txt"));
            zip.write(page);
            zip.putNextEntry(new ZipEntry("dir/"));
            zip.putNextEntry(new ZipEntry("dir/p2.txt"));
            zip.write(page);
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword("secret");
        // locked.zip is written with zip4j using standard zip encryption and a password, holding
        // one 300-byte file.
        new ZipFile(home("locked.zip").getPath()).addFile(write(new File(tmp.getRoot(), "inner.txt"), 300), parameters);
        openMainTabs();

        menu("plain.zip", R.id.menu_unzip);
        Dialog unzip = ShadowDialog.getLatestDialog();
        // The button shows the entry count, 3, read when the dialog opens.
        assertEquals("압축 풀기(3)", ((TextView) unzip.findViewById(R.id.idbtnUnzipOK)).getText().toString());
        // An openHandles count of 0 shows the archive was closed after counting, while the dialog
        // is still open.
        assertEquals(0, openHandles(home("plain.zip").getCanonicalPath()));
        ((android.widget.CheckBox) unzip.findViewById(R.id.idChkMkdir)).setChecked(true);
        // With the make-folder box ticked, entries go under a folder named after the archive, so
        // dir/p2.txt lands at plain/dir/p2.txt.
        unzip.findViewById(R.id.idbtnUnzipOK).performClick();
        waitFor(() -> "압축 해제 완료.".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(page, Files.readAllBytes(home("plain/dir/p2.txt").toPath()));

        menu("locked.zip", R.id.menu_unzip);
        unzip = ShadowDialog.getLatestDialog();
        // An encrypted archive shows the password field.
        assertEquals(android.view.View.VISIBLE, unzip.findViewById(R.id.idPassLayout).getVisibility());
        assertEquals(0, openHandles(home("locked.zip").getCanonicalPath()));
        ((EditText) unzip.findViewById(R.id.idUnzipPass)).setText("secret");
        // The toast is reset so the wait cannot match the first archive's completion toast.
        ShadowToast.reset();
        unzip.findViewById(R.id.idbtnUnzipOK).performClick();
        waitFor(() -> "압축 해제 완료.".equals(ShadowToast.getTextOfLatestToast()));
        // The folder box is unticked in this new dialog, so inner.txt lands directly in the save
        // folder with its 300 bytes.
        assertEquals(300, home("inner.txt").length());
    }

    static List<String> rows(ListView files) {
        // The browser disables its list while loading, so the rows are read only once it is
        // enabled again.
        waitFor(files::isEnabled);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) names.add(((FileItem) files.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void settingsChoosesANewSaveFolder() throws Exception {
        write(home("a/x.txt"), 10);
        write(home("b/y.txt"), 10);
        openMainTabs();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.idBtnSavePath).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        ListView files = browser.findViewById(R.id.idExpFileList);
        // The browser opens with rows still loading, which are waited for before navigating.
        waitFor(() -> files.getAdapter().getCount() > 0);

        // A second folder opened while the first still loads shows its own rows alone.
        browser.navigateTo(home("b").getPath());
        // Going to a right after b must not let b's late rows mix into a's list.
        browser.navigateTo(home("a").getPath());
        assertEquals(Arrays.asList("..", "x.txt"), rows(files));
        browser.navigateTo(NetFileApp.savePath);
        // This wait lets the save folder listing finish before the new-folder dialog opens.
        rows(files);

        browser.findViewById(R.id.idBtnExpNew).performClick();
        Dialog newFolder = ShadowDialog.getLatestDialog();
        ((EditText) newFolder.findViewById(R.id.idNewFolderEdit)).setText("my.books");
        // The dot is dropped from my.books, so the folder created is mybooks, and the browser
        // opens it, showing only the .. row.
        newFolder.findViewById(R.id.idbtnNewFolder).performClick();
        File chosen = home("mybooks");
        assertTrue(chosen.isDirectory());
        assertEquals(Arrays.asList(".."), rows(files));

        browser.findViewById(R.id.idBtnExpSelectPath).performClick();
        assertTrue(browser.isFinishing());
        // Selecting the path finishes the browser with result 200 and stores the folder both in
        // NetFileApp.savePath and in the preference store.
        assertEquals(200, shadowOf(browser).getResultCode());
        assertEquals(chosen.getPath(), NetFileApp.savePath);
        assertEquals(chosen.getPath(), NetFileApp.prefStore.getSavePath());
        write(new File(chosen, "in.txt"), 5);
        // The storage tab now lists the new save folder: the file written there appears, with no
        // .. row above it.
        assertEquals(Arrays.asList("in.txt"), names());
    }
}
