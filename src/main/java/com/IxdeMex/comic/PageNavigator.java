/*
 * Paging operations of a comic viewer: step, jump to an index, report label and count, and turn
 * flings into page turns.
 */
package com.IxdeMex.comic;

import android.graphics.Bitmap;
import android.view.MotionEvent;

public interface PageNavigator {
	public Bitmap nextPage();
	public void goToPage(int index);
	public String getPageLabel();
	public int getPageCount();
	

	void previousPage();
	public boolean onFling(MotionEvent one, MotionEvent two, float velocityX, float velocityY);
}
