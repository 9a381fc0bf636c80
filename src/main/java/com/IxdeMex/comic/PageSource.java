/*
 * Supplies indexed page bitmaps from an archive or plain files, with title and cleanup.
 */
package com.IxdeMex.comic;

import android.graphics.Bitmap;

public interface PageSource {
	public String getTitle();
	public void release();
	public int getPageCount();
	public void close();
	public Bitmap loadFileImage(int index);
	public Bitmap loadZipImage(int index);

}
