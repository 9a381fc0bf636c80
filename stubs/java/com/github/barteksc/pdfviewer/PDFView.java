/*
 * Imitates the PDFView of the pdfviewer library, except that Configurator.load() reads and counts
 * the pages on the calling thread and calls the load listener before it returns, whereas the
 * library decodes in the background and reports later.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the PDF viewer library, whose renderer is native code that cannot run here. It reads
 * the document and counts its pages for real (with Apache PDFBox), tells the load and page-change
 * listeners, turns pages on a fling (vertical, or horizontal with swipeHorizontal), and draws a
 * plain placeholder page with its number instead of rendering it.
 */
public class PDFView extends View {
    private int pageCount = 0;
    private int currentPage = 0;
    private boolean horizontal = false;
    private OnPageChangeListener pageChangeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float velocity = horizontal ? velocityX : velocityY;
                jumpTo(currentPage + (velocity < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Shows the page, kept within the document, and tells the page-change listener. */
    private void jumpTo(int page) {
        if (pageCount == 0) return;
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        if (pageChangeListener != null) pageChangeListener.onPageChanged(currentPage, pageCount);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        paint.setColor(Color.WHITE);
        float margin = getWidth() / 12f;
        canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(getWidth() / 12f);
        paint.setTextAlign(Paint.Align.CENTER);
        String label = pageCount == 0 ? "PDF" : (currentPage + 1) + " / " + pageCount;
        canvas.drawText(label, getWidth() / 2f, getHeight() / 2f, paint);
    }

    public class Configurator {
        private final InputStream stream;
        private int defaultPage = 0;
        private OnLoadCompleteListener loadListener;
        private OnPageChangeListener pageListener;
        private boolean swipeHorizontal = false;

        Configurator(InputStream stream) {
            this.stream = stream;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            loadListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageListener = listener;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            swipeHorizontal = horizontal;
            return this;
        }

        /** Reads the whole stream; a stream that is missing or no PDF leaves an empty view. */
        public void load() {
            horizontal = swipeHorizontal;
            pageChangeListener = pageListener;
            pageCount = 0;
            if (stream != null) {
                try (InputStream in = stream; PDDocument document = Loader.loadPDF(readAll(in))) {
                    pageCount = document.getNumberOfPages();
                } catch (IOException e) {
                    // A stream that is not a PDF only leaves the page count at 0 here; the library
                    // instead reports load errors to an error listener set on its Configurator.
                    pageCount = 0;
                }
            }
            if (pageCount > 0 && loadListener != null) loadListener.loadComplete(pageCount);
            jumpTo(defaultPage);
            invalidate();
        }

        private byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
