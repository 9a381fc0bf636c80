package com.IxdeMex.adapter;

/**
 * The kind of a file, from the category AppUtils.getFileCategory gives its name. getCode is the
 * number stored in the download list; every lookup falls back to TYPE_ETC, never null.
 */
public enum DownloadListener {
    TYPE_MEDIA("movie"), TYPE_IMAGE("images"), TYPE_DOC("doc"), TYPE_SMI("smi"),
    TYPE_ZIP("zip"), TYPE_TXT("text"), TYPE_ETC("etc");

    private final String category;

    DownloadListener(String category) {
        this.category = category;
    }

    public int getCode() {
        return ordinal();
    }

    public static DownloadListener fromCategory(String category) {
        for (DownloadListener type : values()) {
            if (type.category.equals(category)) {
                return type;
            }
        }
        return TYPE_ETC;
    }

    public static DownloadListener fromType(int code) {
        return (code >= 0 && code < values().length) ? values()[code] : TYPE_ETC;
    }
}
