/*
 * Describes one comic file for the viewer. loadFromPath fills the display name, parent folder and
 * size from a path and attaches a fresh ReadProgress, which the viewer later fills with the page
 * position, split flags and pages per screen.
 */
package com.IxdeMex.comic;

import com.IxdeMex.NetFileApp;

public class ComicInfo {
	public String name = "";
	public String displayName = "";
	public String folder = "";
	public long fileSize = 0;
	public long modified = 0;
	public int pageCount = 0; // 총페이지
	public int currentIndex = 0;// 현재페이지
	public String memo = "";
	String path ="";
	ReadProgress progress = null;

	public ComicInfo() {
	}
	public ComicInfo(String path) {
		loadFromPath(path);
	}

	public void loadFromPath(String path) {
		NetFileApp.stringUtil.getFileExtension(path);
		displayName = NetFileApp.stringUtil.getFileName(path);
		folder = NetFileApp.stringUtil.getParentPath(path);
		fileSize = NetFileApp.stringUtil.getFileLength(path);
		
		this.path = path;
		progress = new ReadProgress(path);
	}

	public class ReadProgress {
		/**
		 * Stays -1 until update runs; the viewer resumes only when this is above -1 and total is
		 * above 0.
		 */
		int pageIndex = -1;
		int total = 0;
		boolean leftSplit;
		boolean rightSplit;
		int pagesPerScreen = 0 ;

		public ReadProgress(String path) {
			
		}

		public void update(int pageIndex, int total, boolean leftSplit,
				boolean rightSplit, int pagesPerScreen) {
			this.pageIndex = pageIndex;
			this.total = total;
			this.leftSplit = leftSplit;
			this.rightSplit = rightSplit;
			this.pagesPerScreen = pagesPerScreen;
		}
	}
}
