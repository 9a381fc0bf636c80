package com.github.barteksc.pdfviewer.listener;

/** Part of the PDFView stand-in: told the zero-based page shown and the page count. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
