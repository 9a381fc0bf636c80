package com.IxdeMex.comic;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.text.TextPaint;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.IxdeMex.NetFileApp;
import com.IxdeMex.TextviewActivity;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Splits a string into display pages for a TextView in a background AsyncTask. Each page's text
 * and start offset are stored by page index.
 */
public class TextPager {
    /**
     * Callback interface for listening when a pagination event happens
     */
    public interface PageListener {
        /**
         * Invoked when a content is starting to be paginated
         */
        void onPaginationStarted();
    }

    private TextView contentView= null;
    private TextView infoView= null; // 페이지번호 표시용
    private ConcurrentHashMap<Integer, String> pageTexts;
    private ConcurrentHashMap<Integer, Integer> pageOffsets;

    public int currentPage;
    public volatile int lastPage;

    private volatile boolean paginating;
    private String text;

    public TextPager(TextView cv, TextView info) {
        contentView= cv;
        infoView= info;
        pageTexts= new ConcurrentHashMap<Integer, String>();
        pageOffsets= new ConcurrentHashMap<Integer, Integer>();
        // -1 means no page is stored yet; hasNext reports true in that state.
        lastPage = -1;
    }

    public void load(String text, final PageListener listener) {
        currentPage= 0;
        this.text= text;
        paginating= true;

        // Pagination measures with the view's paint, so it waits for a layout. Without one, the
        // task starts on the next global layout pass, and the listener is removed there on API 16
        // and above.
        if (contentView.getLayout() == null) {
            ViewTreeObserver vto= contentView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver vto2= contentView.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT >= 16)
                        vto2.removeOnGlobalLayoutListener(this);
                    paginateTask = new PaginateTask();
                    paginateTask.execute();
                    listener.onPaginationStarted();
                }
            });
        } else {
            paginateTask = new PaginateTask();
            paginateTask.execute();
            listener.onPaginationStarted();
        }
    }
    public PaginateTask paginateTask;

    /** Splits the loaded text into pages. Runs in the background task. */
    private int paginate() {
        TextPaint paint= contentView.getPaint();

        int linesPerPage = TextviewActivity.linesPerPage;

        long pageStart = TextviewActivity.pageSkipEnabled ? 0L : TextviewActivity.readSize; // 이 함수(paginate()) 내부의 보정값

        // With skipping off, text before readSize is dropped and pageStart begins at readSize, so
        // stored offsets count from the start of the full text.
        if(!TextviewActivity.pageSkipEnabled && TextviewActivity.readSize < text.length()) text= text.substring((int) pageStart); // offset

        int pageCount = 0;
        while (text != null && text.length() != 0 && paginating) {
            int begin= 0;
            int end= text.length();
            // A page looks at no more than linesPerPage*100 characters; 20 lines gives a
            // 2000-character window.
            end= linesPerPage*100 + begin;
            if(end > text.length()) end= text.length();

            String partialText= text.substring(begin, end); // end지점이 word 중간에서 잘릴 수 있는 점 주의

            int pageLength= 0;
            // Each line fits up to 100 characters into lineWidth with breakText. A newline inside
            // that span ends the line just after the newline. pageLength is the number of
            // characters this page has used.
            for(int i=0; i < linesPerPage && pageLength < partialText.length() && paginating; i++) {
                int lastIndex= pageLength;

                if(lastIndex + 100 > partialText.length()) lastIndex = partialText.length();
                else lastIndex += 100;

                String lineCandidate= partialText.substring(pageLength, lastIndex);
                lastIndex = pageLength + paint.breakText(lineCandidate, true, TextviewActivity.lineWidth, null);

                String lineText = partialText.substring(pageLength, lastIndex);
                int newlineIndex = lineText.indexOf("\n", 0);
                if(newlineIndex >= 0){
                    lastIndex= pageLength + newlineIndex + 1;
                }

                pageLength= lastIndex;

            } // for

            // The stored offset is where the page begins.
            pageOffsets.put(pageCount, (int)pageStart);
            pageStart+= pageLength;

            pageTexts.put(pageCount, partialText.substring(0, pageLength));

            // Sent once, after page 0 is stored. The second message is sent for pages 0, 15, 30
            // and so on.
            if(pageCount == 0) { // 첫 페이지 완료 알림
                Message message= TextviewActivity.instance.handler.obtainMessage();
                message.what= 8002;
                TextviewActivity.instance.handler.sendMessage(message);
            }

            text= text.substring(pageLength);

            // lastPage grows as each page is stored, so navigation can reach pages before
            // pagination finishes.
            lastPage = pageCount;
            if(pageCount % 15 == 0) { // 15페이지마다 진행 알림
                Message message= TextviewActivity.instance.handler.obtainMessage();
                message.what= 8003;
                TextviewActivity.instance.handler.sendMessage(message);
            }

            pageCount++;
        } // while

        // Receives the last page index, which is one less than the number of pages.
        TextviewActivity.bookContent.pageCount= lastPage;

        this.paginating= false;
        return pageCount;
    }

    public boolean goToPage(int page) {
        ensureTextLoaded();
        showPage(page);
        return true;
    }

    public boolean hasNext() {
        ensureTextLoaded();
        if ((currentPage < lastPage) || (lastPage < 0))
            return true;
        else {
            return false;
        }
    }

    public boolean hasPrevious() {
        ensureTextLoaded();
        return currentPage > 0;
    }

    public boolean nextPage() {
        ensureTextLoaded();
        if (hasNext()) {
            showPage(++currentPage);
            return true;
        } else {
            Toast.makeText(NetFileApp.appContext, "마지막 페이지 입니다.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public boolean previousPage() {
        ensureTextLoaded();
        if (hasPrevious()) {
            showPage(--currentPage);
            return true;
        } else {
            Toast.makeText(NetFileApp.appContext, "첫 페이지 입니다.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Stops a running paginate loop at its next check and drops the stored pages. currentPage and
     * lastPage keep their values.
     */
    public void clearPages() {
        this.paginating= false;
        pageTexts.clear();
        pageOffsets.clear();
    }

    public void updateInfo() {
        // Shows "current / total", one-based. The skip note with readIndex appears only when page
        // skipping is off.
        String info= TextviewActivity.instance.pageSkipEnabled ? "" : " ("+TextviewActivity.instance.readIndex+"p 건너뜀) ";
        info+= (currentPage+1) + " / " + (lastPage+1);
        if(paginating)
            info+= "(페이지 로딩중)";
        this.infoView.setText(info);
    }

    class PaginateTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected Void doInBackground(Integer... arg0) {
            paginate();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            updateInfo();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /** Shows a page with the given content in the specified index */
    private void showPage(int page) {
        // A page not stored yet changes nothing here except the info line.
        if(pageTexts.containsKey(page)) {
            String text= pageTexts.get(page);
            if(pageOffsets.containsKey(page)){
                int offset = pageOffsets.get(page);
                TextviewActivity.bookContent.modified= offset;
            }
            // currentIndex is absolute. With skipping off, it counts from readIndex.
            if(TextviewActivity.pageSkipEnabled)
                TextviewActivity.bookContent.currentIndex = page;
            else
                TextviewActivity.bookContent.currentIndex = TextviewActivity.readIndex + page;
            currentPage= page; // 다음 pageNext 호출을 위해 카운트 업 되어야 함
            contentView.setText(text);
        }

        updateInfo();
    }

    void ensureTextLoaded() {
        if (this.text == null)
            throw new IllegalStateException("Call onTextLoaded(String) first");
    }


}
