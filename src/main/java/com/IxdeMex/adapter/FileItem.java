/*
 * Holds one entry of a file listing: its name, parent and own path, size, type, child count, and
 * check and new flags. For a TYPE_FILE, and only while the global showThumbnails flag is on, the
 * constructor hashes the path with hashPath and loads a thumbnail with loadThumbnail.
 * loadThumbnail tries the client's bitmap cache first; otherwise it builds a small video thumbnail
 * for movies and stores it in that cache.
 */
package com.IxdeMex.adapter;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.IxdeMex.NetFileApp;
import com.IxdeMex.util.AppUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileItem {

    String name;
    String parentPath;
    String path;
    long size;
    Bitmap thumbnail = null;
    boolean checked = false;
    FileType type;
    int childCount;
    boolean newItem = true;


    /**
     * Thumbnail loading runs inside the constructor, so creating a file item can hash the path and
     * decode video on the calling thread.
     */
    public FileItem(String parentPath, String name, String path, long size, FileType type, int childcount, boolean newitem){
        this.parentPath = parentPath;
        this.name = name;
        this.path = path;
        this.size = size;
        this.checked = false;
        this.type = type;
        this.childCount = childcount;
        this.newItem = true;

        if (type == FileType.TYPE_FILE && NetFileApp.showThumbnails){
            String key = hashPath(path);
            this.thumbnail = loadThumbnail(key);
        }
        else {
            this.thumbnail = null;
        }

    }



    public void toggleChecked(){
        this.checked = !checked;
    }

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public boolean isChecked() {
        return this.checked;
    }

    // MD5 hex of the absolute path, or "" when the path is not a file
    public String hashPath(String path) {
        String result = "";

        MessageDigest md;
        try
        {
            // If no MD5 provider is available, the stack trace is printed and result is returned
            // unchanged.
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsae)
        {
            nsae.printStackTrace();
            return result;
        }

        File f = new File(path);
        String key = "";
        if (f.isFile())
        {
            // Hashes the platform-default bytes of the absolute path, so the same file reached
            // through a relative path gives the same key.
            md.update(f.getAbsolutePath().getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i)
            {
                // Masking with 255 turns a signed byte into 0 to 255, and one-digit values get a
                // leading zero so each byte adds exactly two hex digits. Example: byte -1 becomes
                // 255 and "ff"; byte 10 becomes "a" and then "0a".
                String hex = Integer.toHexString(digest[i] & 255);
                if (hex.length() == 1)
                {
                    sb.append('0');
                }
                sb.append(hex);
            }
            key = sb.toString();
        }

        return key;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public String getParentPath(){
        return this.parentPath;
    }


    /**
     * Looks up the key in the client's bitmap cache first. A cache exception returns null at once,
     * while a plain miss falls through. For names in the "movie" category it builds a MINI_KIND
     * video thumbnail, scales it to 40 by 30 and stores it under the key. Other files end with
     * null.
     */
    public Bitmap loadThumbnail(String key){

        if (key == ""){
            return null;
        }
        Bitmap bitmap = null;
        NetClient client = NetFileApp.getClient();

        if (client != null){
            try {
                bitmap = client.getBitmap(key);
            }catch (Exception e){
                return null;
            }

            if (bitmap != null){
                return bitmap;
            }
        }


        String fileName = this.path;
        if ((AppUtils.getFileCategory(fileName).equals("movie"))){
            try{
                bitmap = ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Images.Thumbnails.MINI_KIND);
                // If createVideoThumbnail gives null, scaling it throws, and the catch turns that
                // into a null result.
                bitmap = Bitmap.createScaledBitmap(bitmap,40,30,false);
                if (client != null) client.putBitmap(key, bitmap);
            }catch (Exception e){
                return null;
            }
        }


        return bitmap;


    }


    public long getSize() {
        return this.size;
    }

    public int getChildCount() {
        return this.childCount;
    }

    public FileType getType() {
        return this.type;
    }

    public boolean isNew() {
        return newItem;
    }

    public void setChecked(boolean check){
        this.checked = check;
    }

    public void setSize(long size){
        this.size = size;
    }

    public void setNew(boolean isNew){
        this.newItem = isNew;
    }

}
