/*
 * Shows a PDF file page by page and reports the current page back to the storage screen. onCreate
 * reads the path and starting page from the intent extras and opens the file in an AsyncTask;
 * onPostExecute then configures the PDFView on the main thread. Each page change updates the
 * ComicInfo and the page label, and posts it to StorageSearchActivity's handler as message 7001.
 */
package com.IxdeMex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.IxdeMex.comic.ComicInfo;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfViewerActivity extends AppCompatActivity {

	public PDFView pdfView;
	public TextView pageText;
	public int readIndex = 0;

	ComicInfo pdfState = null;

	public void notifyPageChanged() {
		// StorageSearchActivity.instance must be alive. The same ComicInfo object is sent every
		// time, so the receiver also sees later changes to it.
		Message msg = StorageSearchActivity.instance.messageHandler.obtainMessage();
		msg.what = 7001;
		msg.obj = pdfState;
		StorageSearchActivity.instance.messageHandler.sendMessage( msg);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_pdf_viewer);
		Intent intent = getIntent(); 
		Bundle bundle = intent.getExtras(); 
		String targetFile = bundle.getString("CONTENT"); 
		// Bundle.getInt returns 0 when READ_INDEX is absent, so the viewer then opens on the first
		// page.
		readIndex = bundle.getInt("READ_INDEX");
		pdfState = new ComicInfo( targetFile);

		pdfView = (PDFView) findViewById( R.id.pdfView);
		pageText = (TextView) findViewById( R.id.idpage2);
		new PdfLoadTask().execute( targetFile);
	}

	class PdfLoadTask extends AsyncTask<String, Void, InputStream> {

		/**
		 * Opening the file runs off the main thread; an IOException is swallowed and null is
		 * returned.
		 */
		@Override protected InputStream doInBackground(String... srcpath) {
			InputStream in = null;
			try {
				in = new FileInputStream( srcpath[ 0]);
			}
			catch ( IOException e) {
			}
			return in;
		}

		@Override protected void onPostExecute( InputStream in) {
			PDFView.Configurator configurator = pdfView.fromStream( in);
			// readIndex is zero-based, matching PDFView's page numbering.
			configurator.defaultPage( readIndex);
			configurator.onLoad( new OnLoadCompleteListener() {
			    @Override public void loadComplete( int nbPages) {
			    	pdfView.getPageCount();
			    }
			});
			
			configurator.onPageChange( new OnPageChangeListener() {
			    @Override public void onPageChanged( int page, int pageCount) {
	    	        // Pages are zero-based, so the first page of a 10-page file shows "1 / 10".
	    	        String pageNumber = page + 1 + " / " + pageCount;
	    	        pdfState.currentIndex = page;
	    	        pdfState.pageCount = pageCount;
					notifyPageChanged();
			        pageText.setText( pageNumber);
			    }
			});
				
			configurator.swipeHorizontal( false);
			configurator.load();
		}
	}
}
