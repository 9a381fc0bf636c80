/*
 * Wraps one page bitmap, which is decoded from a file, taken as given or made blank at a scaled
 * size. split cuts it into equal-width vertical strips, each drawn into a new blank page.
 */
package com.IxdeMex.comic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class PageImage {
    Bitmap bitmap= null;
    public boolean landscape = false;

    public PageImage(int scale, int width, int height) {
    	createBitmap(width*scale, height*scale);
    } 
    
    public PageImage(Bitmap bitmap) {
    	this.bitmap = bitmap; 
    	
    	// Only this constructor sets landscape, for a bitmap wider than it is tall.
    	if(bitmap.getWidth() > bitmap.getHeight())
    		landscape = true;
    }

    public PageImage(String filepath) {
		bitmap = PageImage.loadBitmap(filepath);
	}
    public static Bitmap loadBitmap(String filepath) {
        Bitmap bmp= null;
		// Decode failures leave bmp null, so later calls on the bitmap need a non-null check.
		try { bmp= BitmapFactory.decodeFile(filepath); } catch (Exception e) { /*ignore*/  }
		return bmp;
	}
    
	public void createBitmap(int width, int height) {
		bitmap = Bitmap.createBitmap(width,  height,  Bitmap.Config.ARGB_4444);
	}
    public Bitmap getBitmap(){
    	return bitmap;
    }
    /**
     * After this call getBitmap returns null.
     */
    public void recycle() {
    	bitmap.recycle();                 
        bitmap= null;
    }

	/**
	 * A count of zero or less returns null. The strip width is truncated, so width 1001 with count
	 * 2 gives two 500-pixel strips and drops the last column.
	 */
	public PageImage[] split(int count) {
    	PageImage pageImages[] = null;
    	if(count > 0) {
    		pageImages = new PageImage[count];
    		int w = bitmap.getWidth()/count;
    		int x = 0;
    		Rect srcRect = new Rect();
    		Rect dstRect = new Rect(0, 0, w, bitmap.getHeight());
    		Canvas c;
    		for(int i = 0;i < count;i++, x += w) {
    			srcRect.set(x, 0, x+w, bitmap.getHeight());
    			pageImages[i] = new PageImage(1, w, bitmap.getHeight());
    			c = new Canvas(pageImages[i].getBitmap());
    			// Black fills the strip before the source is drawn over it.
    			c.drawColor(Color.BLACK);
    			c.drawBitmap(bitmap, srcRect, dstRect, null);
    		}
    	}
    	return pageImages;
	}
}
