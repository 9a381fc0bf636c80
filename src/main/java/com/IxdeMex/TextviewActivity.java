/*
 * Shows a text file one page at a time in a TextView and hands the paging to a TextPager. onCreate
 * reads the file named by the CONTENT extra and measures the lines and width that fit the screen.
 * It then either loads the text at once or first shows PageSelectDialog, whose dismissal loads it.
 * Taps near the left or right edge turn pages, a long press opens GoToPageDialog, and each page
 * move posts the book info to StorageSearchActivity's handler. Much of the state is static and
 * reached through the instance field; the handler reacts to codes 8000 to 8003, including the jump
 * to the saved readIndex.
 */
package com.IxdeMex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.IxdeMex.comic.ComicInfo;
import com.IxdeMex.comic.TextPager;
import com.IxdeMex.util.BomInputStream;
import com.IxdeMex.util.ByteOrderMark;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class TextviewActivity extends AppCompatActivity {
    /**
     * Shared by the dialogs, the touch listener and the handler; each onCreate replaces it.
     */
    private static TextPager pageController;
    /**
     * Holds the whole file text so PageSelectDialog's dismiss listener can load it later;
     * onDestroy clears it.
     */
    static String pageText;

    public static ComicInfo bookContent;
    /**
     * While true, handler code 8003 may jump to readIndex. The head button sets it true and the
     * skip button sets it false, which stops that jump.
     */
    public static boolean pageSkipEnabled = true;
    /**
     * Taken from the launching intent's extras; both default to 0 when absent.
     */
    public static int readIndex;
    public static long readSize;
    /**
     * Both set in onCreate from the display size and the margin dimensions.
     */
    public static int linesPerPage;
    public static int lineWidth;

    public static TextviewActivity instance;
    public ProgressDialog progressDialog;
    public static TextView bookView;
    static TextView pageNumberView;
    private Display display;
    public Rect screenBounds;
    /**
     * Set on the first 8003 jump so later 8003 messages do not jump again.
     */
    boolean pageMoving = false;

    /**
     * Divides the display height, less twice the vertical margin, by the font's line height and
     * keeps two lines spare. Example: 1920 px, 32 px margins and a 60 px line give (1920 - 64) /
     * 60 = 30.9, truncated to 30, so 28 lines.
     */
    private int computeLinesPerPage(TextView targetView) {
        int lineCount = 0;
        float topBottomOffset = getResources().getDimension(R.dimen.activity_vertical_margin) * 2;
        int screenHeight = display.getHeight();

        TextPaint tp = targetView.getPaint();
        Paint.FontMetrics fm = tp.getFontMetrics();
        // fm.top is negative and fm.bottom positive, so the absolute difference is the full line
        // height.
        int lineSize = (int)((screenHeight - topBottomOffset) / Math.abs(fm.top - fm.bottom));
        lineCount = lineSize - 2;

        return lineCount;
    }

    /**
     * Uses the whole display width, not the view width: 1080 px with 32 px margins gives 1080 - 64
     * = 1016.
     */
    private int computeLineWidth() {
        int width = 0;
        float leftRightOffset = getResources().getDimension(R.dimen.activity_horizontal_margin) * 2;
        int screenWidth = display.getWidth();

        width = (int)(screenWidth - leftRightOffset);

        return width;
    }

    /**
     * Width of each edge tap zone: one fifth of the screen width, so 1080 gives 216. At 10 px or
     * less the whole width is returned undivided.
     */
    public int touchZoneWidth() {
        int sw = screenBounds.width();
        if (sw > 10) {
            sw /= 5;
            return sw;
        }
        return sw;
    }

    /**
     * Reads the whole file and appends "\n" to each line, so CRLF endings become "\n" and a last
     * line without a newline gains one. Any IOException, including a missing file or an
     * unsupported charset name, discards what was read and returns "".
     */
    public String readFileText(String fName) {
        StringBuffer sbBuf = new StringBuffer();

        try {
            InputStream is = new FileInputStream(fName);
            BomInputStream bis = new BomInputStream(is, false,
                    ByteOrderMark.bomUtf8, ByteOrderMark.bomUtf16Be,
                    ByteOrderMark.bomUtf16Le, ByteOrderMark.bomUtf32Be,
                    ByteOrderMark.bomUtf32Le);

            ByteOrderMark bom = bis.detectBom();
            // EUC-KR is the fallback when none of the five UTF byte order marks is found at the
            // start of the file.
            String charSet = "EUC-KR";
            if (bom != null)
                charSet = bom.getCharsetName();


            // Reads through the BOM stream rather than the raw one, so decoding starts after any
            // detected mark.
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(bis, charSet));
            String line;
            while ((line = bufReader.readLine()) != null) {
                sbBuf.append(line + "\n");
            }
            bufReader.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return sbBuf.toString();
    }

    static {
        // Looks up these four charsets once when the class loads; the encoders created are not
        // kept.
        Charset.forName("US-ASCII").newEncoder();
        Charset.forName("UTF-8").newEncoder();
        Charset.forName("UTF-16").newEncoder();
        Charset.forName("euc-kr").newEncoder();
    }

    /**
     * Hands the text to the shared pager together with a listener whose start callback does
     * nothing.
     */
    void loadText(String text) {
        pageController.load(text, new TextPager.PageListener() {
            @Override
            public void onPaginationStarted() {
            }
        });
    }

    /**
     * Posts code 7001 with the current ComicInfo to StorageSearchActivity's handler; that
     * activity's static instance must be set when this runs.
     */
    public void notifyStorageSearch() {
        Message notiMessage = StorageSearchActivity.instance.messageHandler.obtainMessage();
        notiMessage.what = 7001;
        notiMessage.obj = bookContent;
        StorageSearchActivity.instance.messageHandler.sendMessage(notiMessage);
    }

    /**
     * Dismisses any dialog still held before showing a new one that cannot be cancelled, so the
     * field holds at most one.
     */
    public void showProgress(String progressTitle) {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
            System.gc();
        }
        progressDialog = ProgressDialog.show(TextviewActivity.instance, null, progressTitle, false, false /*cancelable*/);
    }

    /**
     * Leaves the field set after dismissing; a later showProgress dismisses it again before
     * replacing it.
     */
    public void dismissProgress() {
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    /*
     *
     * Android Text View
     *
     */

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textview);
        // Must be set before loadText, the dialogs or the handler read instance.
        TextviewActivity.instance = this;

        // The field is static, so it is reset on each launch after a previous PageSelectDialog may
        // have cleared it.
        TextviewActivity.pageSkipEnabled = true;

        Intent inputIntent = getIntent();
        // getExtras() must return a bundle here; the CONTENT value is the file path that both
        // ComicInfo and readFileText use.
        String inputURI = inputIntent.getExtras().getString("CONTENT");
        TextviewActivity.readIndex = inputIntent.getExtras().getInt("READ_INDEX");
        TextviewActivity.readSize = inputIntent.getExtras().getLong("READ_SIZE");

        bookContent = new ComicInfo(inputURI);

        pageNumberView = findViewById(R.id.idpage);
        pageNumberView.setTypeface(Typeface.DEFAULT);
        pageNumberView.setTextSize(14.0f);

        bookView = findViewById(R.id.idTextBook);
        bookView.setTypeface(Typeface.DEFAULT);
        bookView.setTextSize(16.0f);
        bookView.setMovementMethod(new ScrollingMovementMethod());
        Log.d("READERAPP", "TextView Width : " + bookView.getWidth());
        Log.d("READERAPP", "TextView Height : " + bookView.getHeight());

        // Both screenBounds and the page measures below use the full display, not the TextView,
        // which has not been laid out yet.
        display = (getWindowManager()).getDefaultDisplay();
        screenBounds = new Rect(0, 0, display.getWidth(), display.getHeight());

        // The pager must exist before loadText runs. The file is then read on this thread before
        // the measures are taken.
        pageController = new TextPager(bookView, pageNumberView);
        pageText = readFileText(inputURI);
        linesPerPage = computeLinesPerPage(bookView);
        lineWidth = computeLineWidth();

        // Large texts or far read positions ask first whether to resume from the saved page
        if ((TextviewActivity.readIndex > 100) || (TextviewActivity.readSize > 200000)) {
            // The dialog cannot be cancelled, so the text loads only through its dismiss listener
            // after a button is pressed. readIndex 50 with readSize 300000 still shows it, because
            // the size alone exceeds 200000.
            TextviewActivity.PageSelectDialog dialog = new TextviewActivity.PageSelectDialog(instance);
            dialog.setCancelable(false);
            dialog.show();
        } else {
            loadText(pageText);
        }

        bookView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Returns false, so the long press is not marked as consumed.
        bookView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showGoToPageDialog();
                return false;
            }
        });

        // Only finger lifts count. On a 1080 px screen, x of 216 or less goes back and x of 864 or
        // more goes forward; both then notify StorageSearchActivity, while lifts in between do
        // nothing. Returning false leaves the TextView's scrolling and long press working.
        bookView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent mevent) {
                if (mevent.getAction() != MotionEvent.ACTION_UP)
                    return false;

                // getRawX is a screen coordinate, which matches screenBounds taken from the
                // display.
                if ((int) mevent.getRawX() <= touchZoneWidth()) {
                    pageController.previousPage();
                } else if ((int) mevent.getRawX() >= (screenBounds.width() - touchZoneWidth())) {
                    pageController.nextPage();
                } else {
                    return false;
                }

                notifyStorageSearch();
                return false;
            }
        });

    }

    /**
     * Guarded because the dialog reads pageController.currentPage as soon as it is created.
     */
    public void showGoToPageDialog() {
        if (pageController != null) {
            new GoToPageDialog(instance).show();
        }
    }

    /**
     * Either button sets pageSkipEnabled and dismisses; the dismiss listener then loads the text,
     * so loading starts only after a choice.
     */
    public class PageSelectDialog extends Dialog {

        Button headButton = null;
        Button skipButton = null;

        public PageSelectDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, or the window feature request fails.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Below API level 16, a ColorDrawable of 0 gives the window a fully transparent
            // background.
            if(Build.VERSION.SDK_INT < 16)
                getWindow().setBackgroundDrawable(new ColorDrawable(0));

            setContentView(R.layout.pselect_layout);

            headButton = (Button) findViewById(R.id.idbtnHead);
            skipButton = (Button) findViewById(R.id.idbtnSkip);

            // A fresh params object, not copied from the window, sized to its content and centred.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;

            getWindow().setAttributes(params);

            headButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextviewActivity.pageSkipEnabled = true;
                    PageSelectDialog.this.dismiss();
                }
            });

            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextviewActivity.pageSkipEnabled = false;
                    PageSelectDialog.this.dismiss();
                }
            });

            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    TextviewActivity.instance.loadText(TextviewActivity.pageText);
                }
            });
        }
    }

    /**
     *  TextviewActivity.GoToPageDialog
     */
    public class GoToPageDialog extends Dialog {

        TextView pageInfoView = null;
        EditText pageInput = null;
        Button okButton = null;
        Button cancelButton = null;

        public GoToPageDialog(Context context) {
            super(context);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.comic_page_move);       //  comic_page_move.xml

            pageInfoView = (TextView) findViewById(R.id.comic_gotopage_pageinfostring);
            // currentPage is zero-based, so one is added to show a one-based number.
            int currentPage = (TextviewActivity.pageController.currentPage + 1);
            pageInfoView.setText("현재 페이지 (" + currentPage + ")");

            cancelButton = (Button) findViewById(R.id.idbtnMovepageCancel);
            okButton = (Button) findViewById(R.id.idbtnMovepageOK);
            pageInput = (EditText) findViewById(R.id.edittext_page_goto_number);    //  text Input

            // Pressing Done on the keyboard runs the same parse and jump as the OK button.
            pageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String pageString = pageInput.getText().toString();

                        // Tries an int first and then a float truncated toward zero, so "12.7"
                        // gives 12 and index 11. If neither parses, -1 remains and goToPage
                        // receives -2. Empty text skips the jump but still closes the dialog.
                        if (pageString.length() > 0) {
                            int pageNumber = -1;
                            boolean isFloat = false;
                            try {
                                pageNumber = Integer.parseInt(pageString);        //  int 타입으로 변경
                            } catch (Exception e) {
                                isFloat = true;
                            }
                            if (isFloat) {
                                try {
                                    pageNumber = (int) Float.parseFloat(pageString);      //  float 타입으로 변환
                                } catch (Exception e) { /* ignore */ }
                            }
                            // Converts the one-based page the user typed into the pager's
                            // zero-based index.
                            TextviewActivity.pageController.goToPage(pageNumber - 1);
                            notifyStorageSearch();
                        }
                        GoToPageDialog.this.dismiss();
                    }
                    // Returns false even after handling Done, so the editor action is not marked
                    // as consumed.
                    return false;
                }
            });

            // Same parsing and jump as the Done action, tied to the OK button.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String pageString = pageInput.getText().toString();

                    if (pageString.length() > 0) {
                        int pageNumber = -1;
                        boolean isFloat = false;
                        try {
                            pageNumber = Integer.parseInt(pageString);
                        } catch (Exception e) {
                            isFloat = true;
                        }
                        if (isFloat) {
                            try {
                                pageNumber = (int) Float.parseFloat(pageString);
                            } catch (Exception e) { /* ignore */ }
                        }
                        TextviewActivity.pageController.goToPage(pageNumber - 1);
                        notifyStorageSearch();
                    }
                    GoToPageDialog.this.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoToPageDialog.this.dismiss();
                }
            });

            // Copies the window's current attributes before resizing, so settings other than width
            // and height stay as they were.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(this.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
            // Opens the soft keyboard together with the dialog so the page number can be typed at
            // once.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Clears the static text and the pager's pages, because static fields outlive this activity.
     */
    @Override
    protected void onDestroy() {
        TextviewActivity.pageText = "";
        TextviewActivity.pageController.clearPages();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reports every touch that reaches the activity itself as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }


    //기본 핸들러
    public Handler handler = new Handler() {
        // Runs on the main thread that creates the activity, so these codes can safely touch the
        // dialogs and the pager.
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 8000:	//로딩 창 열기
                    showProgress("로딩중..");
                    break;
                case 8001:	//로딩 창 닫기
                    dismissProgress();
                    break;
                // Code 8002 moves to the first page.
                case 8002:
                    pageController.goToPage(0);
                    break;
                // Jumps at most once, only when readIndex is below lastPage, skipping is still
                // enabled and no jump has been made. readIndex 150 with lastPage 400 jumps; with
                // lastPage 120 this message does nothing.
                case 8003:
                    pageController.updateInfo();
                    if(TextviewActivity.readIndex < pageController.lastPage && TextviewActivity.pageSkipEnabled && !pageMoving) {
                        pageMoving = true;
                        pageController.goToPage(readIndex);
                    }
                    break;
            }
        }
    };
}
