/*
 * Robolectric tests that drive the comic, text and PDF viewers and the history tab the way a user
 * does. Each test writes its files under StorageTest.home and calls openMainTabs. It then finds
 * the file's row in the storage list with play(), which returns the Intent that the main activity
 * started, and builds the viewer activity from that Intent. Results are read from page labels,
 * from the views and from rows that BookHistoryDatabase saves. Work that finishes later is awaited
 * with waitFor, sleeps or ShadowLooper.idleMainLooper before each assertion.
 */
package com.IxdeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.IxdeMex.comic.BitmapView;
import com.IxdeMex.comic.ComicInfo;
import com.IxdeMex.comic.ZipPageSource;
import com.IxdeMex.util.BookHistoryDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode makes png() compress real bitmaps and lets BitmapView draw onto a working
 * Canvas, which the PNG pages and the SmallCanvas checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppTestBase {
    /**
     * Builds a blank 40-pixel-high PNG whose width is the argument, so pages written with
     * different widths are different images; for example "p10.png" gives a 7-pixel-wide page and
     * "p2.png" a 6-pixel-wide one.
     */
    static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Opens the file from the storage tab with its play button, as a user does. */
    Intent play(String name) {
        // The position comes from the storage list's displayed names, so the file must already be
        // listed; a name that is not listed gives -1.
        int position = StorageTest.names().indexOf(name);
        ListView list = StorageTest.list();
        // The adapter builds a fresh row view for that position, and the click goes to its play
        // button just as a click on the row on screen would.
        list.getAdapter().getView(position, null, list).findViewById(R.id.idSearchPlay).performClick();
        // getNextStartedActivity takes the Intent off the main activity's started queue, so every
        // play needs its own call; the caller hands the Intent to Robolectric.buildActivity.
        return shadowOf(main).getNextStartedActivity();
    }

    ComicInfo history(String name) {
        // Looks up the saved reading place for the file in NetFileApp.savePath; currentIndex in
        // the returned row is zero-based, as the tests compare it with labels one higher.
        return new BookHistoryDatabase(main).findHistory(NetFileApp.savePath, name);
    }

    /**
     * A DOWN and an UP at the same x and y = 10, 10 ms apart, form one short tap; the tests pass
     * an x near the right edge.
     */
    static void tap(android.view.View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void comicPagesComeInNaturalOrderAndTheirPlaceIsSaved() throws Exception {
        // The entries are written as p10, p2, p1, so the expected p1, p2, p10 follows neither the
        // zip order nor plain string order (which would give p1, p10, p2); only a numeric-aware
        // sort yields it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(StorageTest.home("book.zip")))) {
            for (String page : new String[] {"p10.png", "p2.png", "p1.png"}) {
                zip.putNextEntry(new ZipEntry(page));
                zip.write(png(page.length()));
            }
        }
        StorageTest.home("pics").mkdirs();
        // The same three numbered names as loose images in a folder check the same ordering for a
        // folder of images.
        for (String page : new String[] {"s10.png", "s2.png", "s1.png"}) {
            try (FileOutputStream out = new FileOutputStream(StorageTest.home("pics/" + page))) {
                out.write(png(20));
            }
        }
        openMainTabs();
        // setup() runs the activity through create, start and resume, so the controller has its
        // page source and label on return.
        CommicActivity comic = Robolectric.buildActivity(CommicActivity.class, play("book.zip")).setup().get();
        List<String> pages = new ArrayList<>();
        // The controller's source is cast to ZipPageSource to read the order in which the entries
        // will be shown.
        for (ZipEntry entry : ((ZipPageSource) comic.controller.source).entries) pages.add(entry.getName());
        assertEquals(Arrays.asList("p1.png", "p2.png", "p10.png"), pages);
        assertEquals("1 / 3", comic.controller.getPageLabel());

        BitmapView view = comic.findViewById(R.id.comicView);
        // A tap 2 pixels from the right edge turns to the next page, taking the label from 1 / 3
        // to 2 / 3.
        tap(view, view.getWidth() - 2);
        assertEquals("2 / 3", comic.controller.getPageLabel());
        // Label 2 / 3 corresponds to a saved currentIndex of 1; saving is awaited because it may
        // finish after the tap returns.
        waitFor(() -> history("book.zip").currentIndex == 1);

        // The long-press menu.
        view.showBrightnessDialog(comic);
        // The menu's "last" button jumps to the final page: label 3 / 3 and a saved index of 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu_last).performClick();
        waitFor(() -> "3 / 3".equals(comic.controller.getPageLabel()) && history("book.zip").currentIndex == 2);

        // An image opens its folder's images, at its own place.
        StorageTest.name("pics").performClick();
        // After the click on the pics row, play finds s2.png among the listed names; in natural
        // order s1, s2, s10 it is second, so the viewer opens at 2 / 3 rather than at the first
        // image.
        CommicActivity folder = Robolectric.buildActivity(CommicActivity.class, play("s2.png")).setup().get();
        assertEquals("2 / 3", folder.controller.getPageLabel());
    }

    /** Opens a zip of that many small pages in the comic viewer, from the main tabs. */
    CommicActivity openComic(String name, int pages) throws Exception {
        // Pages are named p1 to pN in order and are each 20 pixels wide.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(StorageTest.home(name)))) {
            for (int page = 1; page <= pages; page++) {
                zip.putNextEntry(new ZipEntry("p" + page + ".png"));
                zip.write(png(20));
            }
        }
        openMainTabs();
        return Robolectric.buildActivity(CommicActivity.class, play(name)).setup().get();
    }

    @Test
    public void autoPageGoesOnAfterTheMenuClosesUntilAnEdgeTap() throws Exception {
        // Four pages leave room for two timed turns and a tap without reaching the last page.
        CommicActivity comic = openComic("auto.zip", 4);
        BitmapView view = comic.findViewById(R.id.comicView);
        view.showBrightnessDialog(comic);
        Dialog menu = ShadowDialog.getLatestDialog();
        // Confirmed empty before any interval is set, it turns no page.
        menu.findViewById(R.id.btnMenu_autopage).performClick();
        // Idling the main looper lets the auto-page dialog appear, so getLatestDialog returns it
        // rather than the menu.
        ShadowLooper.idleMainLooper();
        // OK is pressed while the interval field is still empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.idbtnAutopageOK).performClick();
        // Three 200 ms sleeps, each followed by idling, give any page turn the empty interval
        // might have scheduled 600 ms in which to run; the label must still read 1 / 4.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("1 / 4", comic.controller.getPageLabel());

        // The menu dialog stays open, so its auto-page button is clicked again to set a real
        // interval.
        menu.findViewById(R.id.btnMenu_autopage).performClick();
        ShadowLooper.idleMainLooper();
        Dialog autoPage = ShadowDialog.getLatestDialog();
        ((TextView) autoPage.findViewById(R.id.edittext_autopage_editvalue)).setText("1");
        // The interval field is given 1 before OK, then the menu is closed; the turns that follow
        // must keep running without the menu.
        autoPage.findViewById(R.id.idbtnAutopageOK).performClick();
        menu.findViewById(R.id.btnMenu_close).performClick();

        // Two more pages turn after the menu has closed; an edge tap then stops them.
        waitFor(() -> "3 / 4".equals(comic.controller.getPageLabel()));
        // The test expects the label to stay at 3 / 4 after this right-edge tap and a further 1.5
        // seconds of idling.
        tap(view, view.getWidth() - 2);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals("3 / 4", comic.controller.getPageLabel());
    }

    @Test
    public void theMenuWithoutWriteAccessLeavesAutomaticBrightnessOn() throws Exception {
        // Brightness mode is set to automatic, and WRITE_SETTINGS is denied for this app's uid,
        // before the menu is opened.
        CommicActivity comic = openComic("two.zip", 2);
        Settings.System.putInt(comic.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        shadowOf(comic.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), comic.getPackageName(), AppOpsManager.MODE_ERRORED);
        ((BitmapView) comic.findViewById(R.id.comicView)).showBrightnessDialog(comic);
        // The positive button of the newest alert dialog is pressed; after the looper has run, the
        // menu dialog must be showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnMenu_close) != null);
        // The system brightness mode must still be automatic, so the menu changed no setting it
        // had no access to.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(comic.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void anImageTheDecoderCannotReadOpensWithNoPage() throws Exception {
        // The viewer is expected to open scan.tif with a page count of 0 rather than fail.
        AppTestBase.write(StorageTest.home("scan.tif"), 10);
        openMainTabs();
        CommicActivity comic = Robolectric.buildActivity(CommicActivity.class, play("scan.tif")).setup().get();
        assertEquals(0, comic.controller.getPageCount());
    }

    /** A canvas whose largest bitmap is 100 pixels a side; it keeps what it is asked to draw. */
    static class SmallCanvas extends Canvas {
        /**
         * drawn is the last bitmap given to drawBitmap(Bitmap, Matrix, Paint); shown is that
         * bitmap's bounds after the matrix, that is, where it lands on screen; texts collects
         * every drawText(String, float, float, Paint) call.
         */
        Bitmap drawn;
        RectF shown = new RectF();
        List<String> texts = new ArrayList<>();

        SmallCanvas() {
            // The 320 by 480 backing bitmap matches the size at which the tests lay out the view.
            super(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        }

        /**
         * Reporting a 100-pixel limit on each side forces the view to downscale any larger page
         * before drawing it.
         */
        @Override public int getMaximumBitmapWidth() { return 100; }
        @Override public int getMaximumBitmapHeight() { return 100; }
        /**
         * Only this drawBitmap overload is recorded; the other overloads draw through Canvas as
         * usual.
         */
        @Override public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            drawn = bitmap;
            shown.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // mapRect replaces shown with the transformed bounds; for example, a 100-pixel-tall
            // bitmap scaled by 4.8 covers 480 pixels.
            matrix.mapRect(shown);
        }
        @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
    }

    /**
     * Each call gives the view a new blank page of the given size and labels, then draws it once
     * onto a fresh SmallCanvas.
     */
    static SmallCanvas draw(BitmapView view, int width, int height, String label, String subLabel) {
        view.setImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), label, subLabel, 0);
        SmallCanvas canvas = new SmallCanvas();
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void pagesLargerThanTheCanvasAllowsFitTheViewUndistortedWithBothLabels() {
        BitmapView view = new BitmapView(org.robolectric.RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 320, 480);
        // A 50 by 400 page must shrink by a factor of 4 to fit the 100-pixel limit, giving a
        // height of 100; it is taller than the 320 by 480 view in proportion, so the matrix scales
        // it by 4.8 to the full 480-pixel height.
        SmallCanvas tall = draw(view, 50, 400, "1 / 3", "book.zip");
        assertEquals(100, tall.drawn.getHeight());
        assertEquals(480, tall.shown.height(), 1);
        assertTrue(tall.texts.containsAll(Arrays.asList("1 / 3", "book.zip")));

        // A 300 by 200 page shrinks by a factor of 3 to 100 by 66 (200 / 3 = 66.7, truncated); it
        // is wider than the view in proportion, so it is stretched to the 320-pixel width, keeping
        // its aspect ratio. With a null label only the sub-label is checked.
        SmallCanvas both = draw(view, 300, 200, null, "book.zip");
        assertEquals(Arrays.asList(100, 66), Arrays.asList(both.drawn.getWidth(), both.drawn.getHeight()));
        assertEquals(320, both.shown.width(), 1);
        assertTrue(both.texts.contains("book.zip"));
    }

    Intent textIntent(String name, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(StorageTest.home(name))) {
            out.write(bytes);
        }
        // The storage tab is navigated to NetFileApp.savePath after the file is written and before
        // play, whose lookup goes by the listed names.
        StorageSearchActivity.instance.navigateTo(NetFileApp.savePath);
        return play(name);
    }

    static String shownText(TextviewActivity viewer) {
        // The page info reads "1 / ..." once the first page is laid out, so the text is read only
        // after loading has finished.
        waitForPageInfo(viewer, "1 / .*");
        return ((TextView) viewer.findViewById(R.id.idTextBook)).getText().toString();
    }

    @Test
    public void textsInUtf8WithBomAndInEucKrShowWhole() throws Exception {
        String text = "첫 줄 가나다\nsecond line\n";
        ByteArrayOutputStream utf8 = new ByteArrayOutputStream();
        // EF BB BF is the UTF-8 byte order mark; the expected text does not contain it, so the
        // viewer must drop it.
        utf8.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        utf8.write(text.getBytes("UTF-8"));
        openMainTabs();
        Intent first = textIntent("utf8.txt", utf8.toByteArray());
        // The same text in EUC-KR has no mark, so the viewer has to recognise that encoding by
        // other means to show the Hangul intact.
        Intent second = textIntent("euckr.txt", text.getBytes("EUC-KR"));

        assertEquals(text, shownText(Robolectric.buildActivity(TextviewActivity.class, first).setup().get()));
        TextviewActivity viewer = Robolectric.buildActivity(TextviewActivity.class, second).setup().get();
        assertEquals(text, shownText(viewer));

        // Long press opens the go-to-page dialog.
        viewer.findViewById(R.id.idTextBook).performLongClick();
        // The go-to dialog reports the current page as 1.
        Dialog goTo = ShadowDialog.getLatestDialog();
        assertEquals("현재 페이지 (1)", ((TextView) goTo.findViewById(R.id.comic_gotopage_pageinfostring)).getText().toString());
        goTo.findViewById(R.id.idbtnMovepageCancel).performClick();
    }

    static void waitForPageInfo(TextviewActivity viewer, String pattern) {
        // String.matches must match the whole page-info text, so every pattern has to cover the
        // full string.
        waitFor(() -> ((TextView) viewer.findViewById(R.id.idpage)).getText().toString().matches(pattern));
    }

    @Test
    public void aLongTextShowsWholePagesAndReopensWhereItWasLeft() throws Exception {
        StringBuilder text = new StringBuilder();
        // 2400 lines, each numbered 0000 to 2399, make the first line of any page identifiable by
        // its number.
        for (int i = 0; i < 2400; i++) text.append(String.format("%04d 동해물과 백두산이\n", i));
        openMainTabs();
        TextviewActivity viewer = Robolectric.buildActivity(TextviewActivity.class, textIntent("long.txt", text.toString().getBytes("EUC-KR"))).setup().get();
        String page1 = shownText(viewer);
        waitForPageInfo(viewer, "1 / \\d+");

        // The page's last line lies inside the text view.
        TextView book = viewer.findViewById(R.id.idTextBook);
        // The line that holds page 1's last character must end within the text view's height minus
        // its padding, so no line of the page is cut off.
        Layout layout = book.getLayout();
        assertTrue(layout.getLineBottom(layout.getLineForOffset(page1.length() - 1))
                <= book.getHeight() - book.getTotalPaddingTop() - book.getTotalPaddingBottom());

        // A tap on the right edge saves page 2, which begins where page 1 ends; a go-to jump is saved too.
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP 1 pixel from the screen's right edge is enough to turn the page.
        book.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, viewer.screenBounds.width() - 1, 10, 0));
        // The saved row holds index 1 and, in modified, the character offset of page 2's start,
        // which equals page 1's length.
        waitFor(() -> history("long.txt").currentIndex == 1 && history("long.txt").modified == page1.length());
        book.performLongClick();
        Dialog goTo = ShadowDialog.getLatestDialog();
        ((TextView) goTo.findViewById(R.id.edittext_page_goto_number)).setText("105");
        // Page 105, counted from 1, is saved as currentIndex 104.
        goTo.findViewById(R.id.idbtnMovepageOK).performClick();
        waitFor(() -> history("long.txt").currentIndex == 104);

        // Reopened and resumed, it shows the saved page's first line.
        TextviewActivity resumed = Robolectric.buildActivity(TextviewActivity.class, play("long.txt")).setup().get();
        // Reopening the file brings up a dialog asking where to start; Skip is chosen.
        ShadowDialog.getLatestDialog().findViewById(R.id.idbtnSkip).performClick();
        // After a skip, counting restarts at 1, and the page info is prefixed with the 104 skipped
        // pages.
        waitForPageInfo(resumed, " \\(104p 건너뜀\\) 1 / \\d+");
        // If page 1 holds, for example, 20 lines, then 104 skipped pages of 20 lines put the
        // resumed page's first line at number 2080; this relies on every page holding as many
        // lines as page 1.
        int lines = page1.split("\n").length;
        assertTrue(((TextView) resumed.findViewById(R.id.idTextBook)).getText().toString().startsWith(String.format("%04d ", 104 * lines)));
    }

    @Test
    public void aFarSavedPlaceAsksWhereToStart() throws Exception {
        openMainTabs();
        Intent intent = textIntent("long.txt", "line\n".getBytes("UTF-8"));
        // A READ_SIZE of 300000 lies far beyond the 5-byte file, so the viewer asks where to
        // start; choosing the beginning must show the whole text.
        intent.putExtra("READ_SIZE", 300000L);
        TextviewActivity viewer = Robolectric.buildActivity(TextviewActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.idbtnHead).performClick();
        assertEquals("line\n", shownText(viewer));
    }

    @Test
    public void aPdfOpensAtItsSavedPageWithItsFooter() throws Exception {
        try (PDDocument document = new PDDocument()) {
            // PDFBox writes three blank pages, which is enough for the viewer to count.
            for (int i = 0; i < 3; i++) document.addPage(new PDPage());
            document.save(StorageTest.home("doc.pdf"));
        }
        openMainTabs();
        Intent intent = play("doc.pdf");
        // READ_INDEX is zero-based, so 1 opens the second page and the footer reads 2 / 3.
        intent.putExtra("READ_INDEX", 1);
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        waitFor(() -> "2 / 3".equals(viewer.pageText.getText().toString()));
        assertEquals(3, viewer.pdfView.getPageCount());
        // Opening the file saves its place and page count into the history database.
        waitFor(() -> history("doc.pdf").currentIndex == 1 && history("doc.pdf").pageCount == 3);
    }

    @Test
    public void theHistoryTabListsDeletesAndReplays() throws Exception {
        BookHistoryDatabase db = new BookHistoryDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        AppTestBase.write(StorageTest.home("older.zip"), 10);
        AppTestBase.write(StorageTest.home("newer.txt"), 10);
        // From the expected "(5/30)" for this row, 30 is shown as the total and 4 as the one-based
        // page 5; the other numbers are not checked here.
        db.saveHistory("zip", NetFileApp.savePath, "older.zip", 30, 4, 10, 0);
        // The 5 ms pause gives newer.txt a later save time, which the test expects to put it first
        // in the list.
        Thread.sleep(5);
        db.saveHistory("text", NetFileApp.savePath, "newer.txt", 1, 0, 10, 7);
        // gone.pdf has a history row but no file, and the expected count of 2 means its row is
        // left out of the list.
        db.saveHistory("pdf", NetFileApp.savePath, "gone.pdf", 3, 1, 10, 0);
        openMainTabs();
        ListView list = HistoryActivity.instance.getView().findViewById(R.id.idHistoryList);
        TextView count = HistoryActivity.instance.getView().findViewById(R.id.idHisText);
        // The list must also be enabled, so the load has finished.
        waitFor(() -> "총 2 개".equals(count.getText().toString()) && list.isEnabled());
        // The tab loads twice as the app starts (its view, then the storage tab's resume).
        Thread.sleep(300);
        waitFor(() -> "총 2 개".equals(count.getText().toString()));
        assertEquals("newer.txt", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.id_hisFilename)).getText());
        assertEquals("(5/30)\npage", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.id_hisPageinfo)).getText());

        // Replaying row 1 (older.zip) starts CommicActivity at its saved index of 4.
        list.getAdapter().getView(1, null, list).findViewById(R.id.idHisPlay).performClick();
        Intent replay = shadowOf(main).getNextStartedActivity();
        assertEquals(CommicActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(4, replay.getIntExtra("READ_INDEX", -1));

        // Clicking the file name of row 0 comes before the delete button and its confirmation.
        list.getAdapter().getView(0, null, list).findViewById(R.id.id_hisFilename).performClick();
        HistoryActivity.instance.getView().findViewById(R.id.idHisSilDel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The history row of newer.txt is gone, while the file itself stays on disk.
        assertEquals("총 1 개", count.getText().toString());
        assertEquals(null, db.findHistory(NetFileApp.savePath, "newer.txt"));
        assertTrue(StorageTest.home("newer.txt").exists());

        // A reload's rows reach the list through the handler; until then list and adapter agree.
        HistoryActivity.instance.loadHistory();
        // Right after loadHistory the list and its adapter report the same count.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Even once handler message 6001 has been received, the two counts must still match before
        // the looper has run it.
        waitForMessage(HistoryActivity.instance.handler, 6001);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        ShadowLooper.idleMainLooper();
        assertEquals("총 1 개", count.getText().toString());

        // With NetFileApp.historyView set to false, a reload is expected to list no rows.
        NetFileApp.historyView = false;
        HistoryActivity.instance.loadHistory();
        waitFor(() -> "총 0 개".equals(count.getText().toString()));
    }
}
