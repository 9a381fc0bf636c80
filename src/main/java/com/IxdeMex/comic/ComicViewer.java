/*
 * Drives page-by-page reading of a comic: pages come from a PageSource, are decoded into a
 * PageBuffer, and are pushed to a BitmapView with a label and title. A landscape page can be split
 * into pagesPerScreen parts; left split walks the parts first to last, right split last to first.
 * When the buffer runs out of parts the viewer loads the neighbouring page and asks again. open
 * must run before paging, since it sets the source and the ComicInfo that getPageLabel writes
 * into.
 */
package com.IxdeMex.comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.Toast;

import com.IxdeMex.CommicActivity;

public class ComicViewer implements PageNavigator {

	public CommicActivity activity = null;
	private PageBuffer buffer = new PageBuffer();
	private BitmapView 	view = null;
	public PageSource source = null;
	private ComicInfo info = null;
	private int mode 	= 0;
	private int pageIndex = -1;
	private int pagesPerScreen = 0;
	
	public boolean leftSplit = false;
	public boolean rightSplit = false;

	/**
	 * Holds the current page image and, when split, its parts.
	 */
	public class PageBuffer {
		public PageImage current = null;
		/**
		 * Split parts of current; null with count 0 while the page is shown whole.
		 */
		PageImage [] images = null;
		public int count = 0;
		/**
		 * load parks this one step outside the range (-1, 1 or count), so the first next or
		 * previous call lands on the intended end.
		 */
		int index = -1;
		boolean enabled = false;
		boolean spread = false;

		public Bitmap currentBitmap() {
			if (current == null) return null;
			PageImage img = (count != 0) ? images[index] : current;
			return img.getBitmap();
		}

		void clear() {
			if (current != null) current.recycle();
			if (images != null) {
				for (int i = 0; i < images.length; i++) {
					images[i].recycle();
				}
				images = null;
			}
			count = 0;
			index = -1;
			spread = false;
		}

		/**
		 * An unsplit page is returned once (index -1 to 0), then null, which makes the viewer load
		 * the next page. With 3 parts and index 1 it returns part 2, then null.
		 */
		public Bitmap nextBitmap() {
			if (current != null) {
				int maxCount = count -1;
				if (count == 0 && index == -1) {
					index = 0;
					return current.getBitmap();
				}
				if (count != 0 && index < maxCount) {
					return images[++index].getBitmap();
				}
			}
			return null;
		}

		/**
		 * For an unsplit page, index 1 or -1 yields the whole page once. With 2 parts and index 2
		 * it returns part 1, then part 0, then null.
		 */
		public Bitmap previousBitmap() {
			if (current != null) {
				if (count == 0 && (index == 1 || index == -1)) {
					index = 0;
					return current.getBitmap();
				}
				if (index > 0) {
					--index;
					return images[index].getBitmap();
				}
			}
			return null;
		}

		/**
		 * Points at the first part to show: the last part when spread, else part 0 (also for an
		 * unsplit page).
		 */
		void resetIndex() {
			if (!enabled || !spread || count == 0) {
				index = 0;
			} else {
				index = count -1;
			}
		}
		
		/**
		 * Changes split mode without decoding again: parts are cut only if none exist, and a
		 * change of direction moves index to the other end. Split off or a portrait page drops the
		 * parts. current must be set, since landscape is read from it.
		 */
		void updateSplit(boolean enabled, boolean spread, int newCount) {
			if (enabled && current.landscape) {
				if (images == null) {
					images = current.split(newCount);
					count = newCount;
				}
				if (!this.enabled && enabled) {
					if (!spread) {
						index = 0;
					} else {
						index = count-1;
					}
				} else if (this.enabled && enabled) {
					if (!this.spread && spread) {
						index = count-1;
					} else if (this.spread && !spread) {
						index = 0;
					}
				}
			}
			else {
				index = 0;
				if (this.images != null) {
					for (int i = 0; i < count; i++) {
						this.images[i].recycle();
					}
					this.images = null;
					this.count = 0;
				}
			}
			this.enabled = enabled;
			this.spread = spread;
		}

		/**
		 * clear recycles the old bitmaps first. Split stays on only for landscape pages; with
		 * spread and 2 parts index becomes 2, so previousBitmap returns part 1.
		 */
		void load(Bitmap src, int count, boolean enabled, boolean spread) {
			clear();
			current = new PageImage(src);
			this.spread = spread;
			index = spread ? 1 : -1;
			this.enabled = enabled;
			if (this.enabled) {
				if (current.landscape) {
					this.images = current.split(count);
					this.count = count;
					index = spread ? count : index;
				} else {
					this.enabled = false;
				}
			}
			this.spread = spread;
		}
	}


	public ComicViewer(BitmapView v, CommicActivity activity) {
		super();
		view = v;
		this.activity = activity;
	}

	/**
	 * Right split reads parts last to first, so it steps backward here. If no part is left the
	 * next page is loaded and asked again; a second null means the last page or a page that failed
	 * to decode, and a toast says which.
	 */
	@Override
	public Bitmap nextPage() {
		if (source.getPageCount() == 1) {
			return null;
		}
			
		Bitmap image = rightSplit ? buffer.previousBitmap() : buffer.nextBitmap();
		if (image == null) {
			skipForward();
			image = rightSplit ? buffer.previousBitmap() : buffer.nextBitmap();
		}
		if (image != null) {
			view.setImage(image, getPageLabel(), getSourceTitle(), mode);
		} else {
			if(pageIndex < source.getPageCount() -1 ) {
			Toast.makeText(view.getContext().getApplicationContext(), "정상적인 이미지 파일이 아닙니다.", Toast.LENGTH_SHORT).show();
			} else {
			Toast.makeText(view.getContext().getApplicationContext(), "마지막 페이지 입니다.", Toast.LENGTH_SHORT).show();				
			}			
		}
		getActivity().sendComicInfo();
		return image;
	}

	@Override
	public void goToPage(int index) {
		loadPage(index, true);
		boolean split = leftSplit || rightSplit;
		boolean spread = rightSplit;
		buffer.updateSplit(split, spread,  pagesPerScreen);
		buffer.resetIndex();
		redraw();
		getActivity().sendComicInfo();
	}

	/**
	 * Page index 2, part index 1, 10 pages gives "3 - 2 / 10"; unsplit gives "3 / 10". It also
	 * writes the position into info.progress, so each draw saves progress.
	 */
	@Override
	public String getPageLabel() {
		String pageNumber = Integer.toString(pageIndex+1);
		String label = (buffer.count > 0) ? pageNumber + " - " + Integer.toString(buffer.index+1) : pageNumber;
		label += " / " + Integer.toString(source.getPageCount());
		
		info.progress.update(pageIndex, source.getPageCount(), leftSplit, rightSplit, pagesPerScreen);
		return label;
	}
	
	@Override
	public int getPageCount() {
		return source.getPageCount();
	}

	@Override
	public void previousPage() {

		if (source.getPageCount() == 1) {
			return;
		}		
		Bitmap image = leftSplit ? buffer.previousBitmap() : buffer.nextBitmap();
		if (image == null) {
			skipBackward();
			image = leftSplit ? buffer.previousBitmap() : buffer.nextBitmap();
		}
		if (image != null) {
			view.setImage(image, getPageLabel(), getSourceTitle(), mode);
		} else {
			if(pageIndex > 0) {
				Toast.makeText(view.getContext().getApplicationContext(), "정상적인 이미지 파일이 아닙니다.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(view.getContext().getApplicationContext(), "첫 페이지 입니다.", Toast.LENGTH_SHORT).show();				
			}
		}
		getActivity().sendComicInfo();
	}

	public void redraw() {
		Bitmap bm = buffer.currentBitmap();
		if (bm != null) {
			view.setImage(bm, getPageLabel(), getSourceTitle(), mode);
		}
	}
	
	public String getSourceTitle() {
		return source.getTitle();
	}

	/**
	 * Tries the archive, then plain files; out-of-range indices are ignored. spread is chosen so
	 * the buffer's next call reaches the correct end: forward with left split starts at part 0,
	 * backward at the last part, and right split the reverse.
	 */
	public Bitmap loadPage(int index, boolean nextPage) {
		Bitmap image = null;
		if (index > -1 && index < source.getPageCount()) {
			pageIndex = index;
			image = source.loadZipImage(pageIndex);
			if (image==null){
				image = source.loadFileImage(pageIndex);
			}
			if (image != null ) {
				if (!leftSplit && !rightSplit) {
					buffer.load(image, pagesPerScreen, false, false);
				} else if (nextPage) {
					if (leftSplit) {
						buffer.load(image, pagesPerScreen, true, false);
					} else if(rightSplit) {
						buffer.load(image, pagesPerScreen, true, true);
					}
				} else {
					if (leftSplit) {
						buffer.load(image, pagesPerScreen, true, true);
					} else if(rightSplit) {
						buffer.load(image, pagesPerScreen, true, false);
					}
				}			
			}
		}
		return image;
	}

	public void release() {
		source.release();
		source = null;
		buffer.clear();
		buffer = null;
		view = null;
		info = null;
		activity = null;
	}

	/**
	 * Returns null; callers take the loaded page from the buffer. Nothing happens on the last
	 * page.
	 */
	public Bitmap skipForward() {
		if (pageIndex < source.getPageCount()-1) {
			loadPage(pageIndex+1, true);
		}
		return null;
	}

	public Bitmap skipBackward() {
		if (pageIndex > 0) {
			loadPage(pageIndex-1, false);
		}
		return null;
	}

	/**
	 * Mode 0 is whole page, 1 left split and 2 right split, and it is passed to the view; if both
	 * flags are set, left wins.
	 */
	public void setSplit(boolean left, boolean right) {
		if (buffer.current == null) return;
		if (!left && !right) {
			mode = 0;
			buffer.updateSplit(false, false, pagesPerScreen);
			
		} else if (left) {
			mode = 1;
			buffer.updateSplit(true, false, pagesPerScreen);
			
		} else if (right) {
			mode =2;
			buffer.updateSplit(true, true, pagesPerScreen);
		}
		leftSplit = left;
		rightSplit = right;
		redraw();
	}

	/**
	 * index is one-based; open passes the saved pageIndex plus 1.
	 */
	public void restoreProgress(boolean left, boolean right, boolean leftFirst, int pages, int index) {
		if (index-1 > -1 && index -1 < source.getPageCount()) {
			loadPage(index-1, true);
			setSplit(left, right);
		}
	}

	public CommicActivity getActivity() {
		return activity;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * A fling must travel more than a quarter of the view width and be faster than three quarters
	 * of it. On an 800-pixel view that is over 200 pixels at over 600 per second; rightward flings
	 * go back.
	 */
	@Override
	public boolean onFling(MotionEvent one, MotionEvent two, float velocityX, float velocityY) {
		boolean handled = false;
		int w = view.getWidth()/4;
		
		if (w < Math.abs(two.getX() - one.getX())) {
			if (w*3 < Math.abs(velocityX)) {
				if (0 < velocityX) previousPage(); else nextPage();
				handled = true;
			} 
		}
		return handled;
	}

	
	/**
	 * Resumes from saved progress with its saved pages per screen. Otherwise nextPage on a new
	 * viewer finds the buffer empty and loads page 0.
	 */
	public void open(PageSource newSource, ComicInfo info, int readMode, int defaultPageCount) {
		if (source != null) {
			source.close();
		}
		this.info = info;
		this.pagesPerScreen = defaultPageCount;
		source = newSource;
		if (info.progress.total > 0 && info.progress.pageIndex > -1) {
			this.pagesPerScreen = info.progress.pagesPerScreen;
			restoreProgress(info.progress.leftSplit, info.progress.rightSplit, true, 0, info.progress.pageIndex+1);
		} else {
			nextPage();
		}
	}

	/**
	 * Shows the file at info.path as one image titled with its display name, bypassing the buffer
	 * and page tracking.
	 */
	public void showCoverImage(PageSource newSource, ComicInfo info, int readMode, int defaultPageCount) {
		this.info = info;
		pagesPerScreen = defaultPageCount;
		source = newSource;
		PageImage img = new PageImage(info.path);
		view.setImage(img.getBitmap(), info.displayName, "", mode);
	}

}
