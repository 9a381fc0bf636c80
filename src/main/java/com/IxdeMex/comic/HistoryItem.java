/*
 * Holds one reading-history row: title, path, date, type, page position and byte counts, plus a
 * checked flag for the list. Values are set and read through plain accessors; the byte counts are
 * also public.
 */
package com.IxdeMex.comic;

public class HistoryItem {
    private String title = "";
    private String path  = "";
    /**
     * Shown with usedBytes, in gigabytes, for text items in the history list.
     */
    public long totalBytes = 0;
    public long usedBytes = 0;
    private String regDate  = "";
    private String type = "";
    /**
     * Zero-based; the history list shows it plus one.
     */
    private int currentPage = 0;
    private int pageCount = 0;    
    private boolean isChecked = false;

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
    
    public long getTotalBytes() {
        return totalBytes;
    }
    
    public long getUsedBytes() {
        return usedBytes;
    }
    
    public String getRegDate() {
        return regDate;
    }
    
    public String getType() {
        return type;
    }
    
    public int getCurrentPage() {
        return currentPage;
    }
    
    public int getPageCount() {
        return pageCount;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }
    
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }
    
    public void setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
    }
            
    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }
    
    public void setType(String type) {
        this.type = type;
    }
            
    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
    
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    
    /**
     * Flips the state that picks the check icon.
     */
    public void toggleChecked() {
        isChecked = !isChecked;
    }
}
