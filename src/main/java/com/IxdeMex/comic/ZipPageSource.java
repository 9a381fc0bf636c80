/*
 * Lists a comic's pages from the image entries of a zip archive. When the path cannot be opened as
 * a zip but is itself an image, it lists the image files in the same folder, wrapped as ZipEntry
 * names. Pages are sorted in natural order, and the viewer fetches one by index through
 * loadZipImage, falling back to loadFileImage. Archive pages are decoded with a size-based sample
 * factor.
 */
package com.IxdeMex.comic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.widget.Toast;

import com.IxdeMex.NetFileApp;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipPageSource implements PageSource {
	
	public ArrayList<ZipEntry> entries;
	private ZipFile zipFile;
	private String path;
	private ComicInfo info = null;

	public ZipPageSource(ComicInfo info) {
		this.info = info;
		path = info.path;
		try {
			// Created before the zip is opened, so the list exists even when opening fails.
			entries = new ArrayList<ZipEntry>();
			zipFile = new ZipFile(path);
			Enumeration<? extends ZipEntry> ze = zipFile.entries();
			while (ze.hasMoreElements()) {
		    	ZipEntry entry = ze.nextElement();
		        if (isImageEntry(entry)) {
		        	entries.add(entry);
		        } else if (entry.getName().toLowerCase().indexOf(".zip")>-1) {
		        	
		        }
		    }
		    if (entries.size() > 0) {
		    	Collections.shuffle(entries);
		    	Collections.sort(entries, new NaturalOrderComparator());
		    }
		}
		catch(java.lang.IllegalArgumentException lae) {
		} catch (IOException e) {
			String message = e.getMessage();
			if(message.endsWith("9")){
				Toast.makeText(NetFileApp.appContext, "암호가 걸려있는 파일 입니다.", Toast.LENGTH_SHORT).show();				
			}
			// If the path looks like an image, every image file beside it becomes a page, named by
			// its full path.
			ZipEntry entry = new ZipEntry(path);
			if (isImageEntry(entry)) {
				File file = new File(path);


				File[] files = new File(file.getParent()).listFiles();
			    if (files!=null) // null will be returned if the directory does not exist.
			        for (int i=0; i<files.length; i++) {
			        	
			            File f = files[i];
			            if (!f.isDirectory()){

							String p = f.getPath();
							if (isImagePath(p)) {
								ZipEntry entry2 = new ZipEntry(p);
								entries.add(entry2);
							}
			            }
			        }
			}
		    if (entries.size() > 0) {
		    	Collections.shuffle(entries);
		    	Collections.sort(entries, new NaturalOrderComparator());
		    }
		    // The opened image is the first page shown, found once the pages are in order.
		    for (int i = 0; i < entries.size(); i++) {
		    	if (entries.get(i).getName().startsWith(path)) NetFileApp.pdfState.currentIndex = i;
		    }
		}
	}
    
	/**
	 * A case-insensitive substring test, so "cover.JPG" counts, and so does "a.png.bak";
	 * directories never count.
	 */
	private boolean isImageEntry(ZipEntry entry) {
	    return (entry.getName().toLowerCase().indexOf(".jpg")>-1 
                || entry.getName().toLowerCase().indexOf(".png")>-1
                || entry.getName().toLowerCase().indexOf(".bmp")>-1 
                || entry.getName().toLowerCase().indexOf(".gif")>-1) && !entry.isDirectory();
	}
	private boolean isImagePath(String str) {
	    return (str.toLowerCase().indexOf(".jpg")>-1 
                || str.toLowerCase().indexOf(".png")>-1
                || str.toLowerCase().indexOf(".bmp")>-1 
                || str.toLowerCase().indexOf(".gif")>-1) ;
	}
	
	@Override
	public String getTitle() {
		return info.displayName;
	}
	
	/**
	 * Empties the page list and closes the archive; getPageCount returns 0 afterwards.
	 */
	@Override
	public void release() {
		for (int i = 0; i < entries.size(); i++) {
			entries.set(i, null);
		}
		entries.clear();
		close();
		zipFile = null;
		path = null;
		info = null;
	}
	
	@Override
	public int getPageCount() {
		return entries.size();
	}

	@Override
	public void close() {
		if (this.zipFile != null) {
			try {
				this.zipFile.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * For folder-based pages the entry name is a file path. Decoding goes through PageImage, and
	 * info is replaced so getTitle reports this file's name. Any failure, a bad index included,
	 * yields null.
	 */
	@Override
	public Bitmap loadFileImage(int index) {
		Bitmap image = null;
		try {	
			ZipEntry entry = entries.get(index);
			PageImage pageImage = new PageImage(entry.getName());
			info = new ComicInfo(entry.getName());
			image =  pageImage.getBitmap();
		} catch (Exception ex) {
		} 
		return image;
	}
	
	/**
	 * For folder-based pages no zip is open, so the call fails inside and returns null, which
	 * makes the viewer try loadFileImage.
	 */
	@Override
	public Bitmap loadZipImage(int index) {
		Bitmap image = null;
		try {	
			image = decodeEntry(entries.get(index));

		} catch (Exception ex) {
		}
		
		return image;
	}
	
	/**
	 * Opens the entry twice: once in computeSampleSize for bounds, then again to decode. The
	 * decode stream is closed in finally.
	 */
	public Bitmap decodeEntry(ZipEntry entry) {
		Bitmap image = null;
		InputStream stream = null;
		try {
			int sampleSize = computeSampleSize(entry);
			stream = zipFile.getInputStream(entry);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			try {
				image = BitmapFactory.decodeStream(new SkipSafeInputStream(stream), new Rect(), options);
			}catch(Exception ex2) {
				
			}
		} catch (IOException ex) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {
			}
		}
		return image;
	}

	/**
	 * Reads only the bounds, then divides the longer side by 1000: 2500x1800 gives 2, and anything
	 * under 1000 pixels gives 1.
	 */
	public int computeSampleSize(ZipEntry entry) {
		int scale = 1;
		InputStream stream = null;
		int s = 0;
		try {
			stream = zipFile.getInputStream(entry);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, options);
			int w = options.outWidth; 
			int h = options.outHeight; 
			int n = (w <= h) ? h : w;
			s = n / 1000;
			scale = (s != 0) ? s : 1;
		} catch (IOException ex) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {
			}
		}
		return scale;
	}

	/**
	 * Makes skip cover the full distance. When the wrapped stream skips 0 bytes, one byte is read
	 * instead; the loop stops early only at end of stream and returns the count actually skipped.
	 */
	static class SkipSafeInputStream extends FilterInputStream {
		public SkipSafeInputStream(InputStream stream) {
			super(stream);
		}

		@Override
		public long skip(long byteCount) throws IOException {
			long skipped = 0;
			long skippedThisPass = 0;
			while (skipped < byteCount) {
				skippedThisPass = in.skip(byteCount - skipped);
				if (skippedThisPass == 0) {
					int b = read();
					if (b < 0) break;
					skippedThisPass = 1; // The read succeded in getting us a byte.
				}
				skipped += skippedThisPass;
			}
			return skipped;
		}
	}

}
