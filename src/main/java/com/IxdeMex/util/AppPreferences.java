/*
 * Stores the app's settings in a private SharedPreferences file named "NetFileApp" and exposes one
 * typed getter and setter per key. Every setter opens an editor, puts a single value and commits
 * it at once, so each call is written before it returns. Getters return a fixed default when a key
 * has never been written. getSavePath reads StorageUtils's static root, so its default only points
 * at a real volume after a StorageUtils has been constructed.
 */
package com.IxdeMex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * Opened once in the constructor and shared by every accessor below.
     */
    SharedPreferences prefs;

    public AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app, and every instance opened with
        // this name reads and writes the same stored values.
        prefs = context.getSharedPreferences("NetFileApp", Context.MODE_PRIVATE);
    }

    public boolean getAddTag() { return prefs.getBoolean("AddTag", false); }

    public boolean getAutoDown() { return prefs.getBoolean("Auto_Down", false); }

    /**
     * The key string must match the one in setDnNotification exactly, or the two would read and
     * write different entries.
     */
    public boolean getDnNotification() { return prefs.getBoolean("DnNotificatio", true); }

    /**
     * getBoolean returns a primitive that is boxed here, so the result is never null.
     */
    public Boolean getDownActMove() { return prefs.getBoolean("DownActMove", false); }

    public boolean getDownAlram() { return prefs.getBoolean("Down_Alram", true); }

    /**
     * Stays true until setFirstRun is called, and no setter here can make it true again.
     */
    public Boolean getFirstRun() { return prefs.getBoolean("FirstRun", true); }

    public boolean getHistoryview() { return prefs.getBoolean("Historyview", true); }

    public boolean getMyfolderChpw() { return prefs.getBoolean("MyfolderCHPW", false); }

    public boolean getMyfolderCkid() { return prefs.getBoolean("MyfolderCKID", false); }

    public String getMyfolderUserid() { return prefs.getString("MyfolderUserid", ""); }

    public String getMyfolderPasswd() { return prefs.getString("MyfolderPasswd", ""); }

    /**
     * The default folder comes from StorageUtils's static root. Until a StorageUtils is
     * constructed, that root is "", which makes the default "/Netfile".
     */
    public String getSavePath() {
        // The default is worked out on each call, so it follows the current StorageUtils root.
        String savepath = prefs.getString("Savepath", StorageUtils.getNetFileDirectory());
        // Fall back to the default download folder when the stored one is gone
        if (!AppUtils.fileExists(savepath)) {
            // The fallback is not written back, so the stored path stays as it was and is checked
            // again on the next call.
            savepath = StorageUtils.getNetFileDirectory();
            StorageUtils.createDirectory(savepath);
        }
        return savepath;
    }

    public boolean getSpeedMod() { return prefs.getBoolean("SpeedMod", false); }

    public Boolean getTutorial() { return prefs.getBoolean("Tutorial", false); }

    /**
     * The caller supplies the fallback, so until setAppVersion has run the result equals the
     * argument.
     */
    public String getAppVersion(String appversion) { return prefs.getString("App_Version", appversion); }

    public boolean getWifiOnly() { return prefs.getBoolean("WIFI_Only", true); }

    public void setAddTag(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AddTag", value);
        // commit writes to disk synchronously and returns whether it succeeded; that result is
        // ignored here and in every setter below.
        editor.commit();
    }

    public void setAppVersion(String newVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("App_Version", newVersion);
        editor.commit();
    }

    public void setAutoDown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Auto_Down", value);
        editor.commit();
    }

    public void setDnNotification(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DnNotificatio", value);
        editor.commit();
    }

    public void setDownActMove(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DownActMove", value);
        editor.commit();
    }

    public void setDownAlram(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Down_Alram", value);
        editor.commit();
    }

    /**
     * Takes no value and only ever writes false.
     */
    public void setFirstRun() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FirstRun", false);
        editor.commit();
    }

    public void setHistoryview(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Historyview", value);
        editor.commit();
    }

    public void setMyfolderChpw(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("MyfolderCHPW", value);
        editor.commit();
    }

    public void setMyfolderCkid(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("MyfolderCKID", value);
        editor.commit();
    }

    public void setMyfolderUserid(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MyfolderUserid", value);
        editor.commit();
    }

    public void setMyfolderPasswd(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MyfolderPasswd", value);
        editor.commit();
    }

    public void setSavePath(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Savepath", value);
        editor.commit();
    }

    public void setSpeedMod(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SpeedMod", value);
        editor.commit();
    }

    /**
     * Takes no value and only ever writes true, the opposite of the false default in getTutorial.
     */
    public void setTutorial() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Tutorial", true);
        editor.commit();
    }

    public void setWifiOnly(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("WIFI_Only", value);
        editor.commit();
    }
}
