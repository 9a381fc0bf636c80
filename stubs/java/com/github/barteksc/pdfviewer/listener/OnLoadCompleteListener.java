package com.github.barteksc.pdfviewer.listener;

/** Part of the PDFView stand-in: told the page count once the document is read. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
