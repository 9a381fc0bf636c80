package com.IxdeMex.adapter;

/** The kind of a browser row; lists sort storage roots first, then "..", folders and files. */
public enum FileType {
    TYPE_STORAGE, TYPE_UP, TYPE_DIR, TYPE_FILE;

    public int getSortOrder() {
        return ordinal();
    }
}
