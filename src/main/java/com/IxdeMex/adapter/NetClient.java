/*
 * Holds file thumbnails in an in-memory LRU cache; getBitmap returns null for a key never stored
 * or already evicted.
 */
package com.IxdeMex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/** The app's cache of file thumbnails, keyed by FileItem.hashPath, held to 4 MB. */
public class NetClient {
    private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Sizing by byte count makes the limit a byte budget, e.g. a 100x100 ARGB_8888 bitmap
            // costs 40,000 bytes, so about 104 fit.
            return bitmap.getByteCount();
        }
    };

    public NetClient(Context context) {
    }

    public Bitmap getBitmap(String key) {
        return thumbnails.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        thumbnails.put(key, bitmap);
    }
}
