/*
 * Finds the device's storage volumes and keeps them in static fields that the static helpers below
 * read. The constructor, and later reload, derive each volume root from the app's external files
 * folders. They then choose between raw volume roots and Download subfolders by Android release,
 * and fall back to the app's internal storage when the primary root cannot be written. The
 * constructor must run before any helper that reads extraStorageDirs or appContext, since both are
 * null until then. The remaining helpers wrap java.io.File for deleting trees, renaming, checking
 * existence, measuring space and formatting sizes.
 */
package com.IxdeMex.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import com.IxdeMex.NetFileApp;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    /**
     * Holds the primary volume root, or its Download folder on newer releases, or an internal app
     * folder; it is "" until a constructor runs.
     */
    private static String rootPath = "";
    /**
     * Used for prefix and equality checks; on older releases it is "/storage/emulated", which
     * covers paths such as "/storage/emulated/0/Movies".
     */
    private static String primaryRoot = "";
    /**
     * Volumes found minus one, so a phone with internal storage and one SD card gives 1, and no
     * volumes at all gives -1.
     */
    private static int extraStorageCount = 0;
    private static ArrayList<String> extraStorageDirs;
    /**
     * Kept so reload and getAppExternalFilesPath can reach the context after construction.
     */
    private static Context appContext;

    public StorageUtils(Context context) {

        int osversion = Build.VERSION.SDK_INT;

        appContext = context;

        // Returns one folder per volume, the primary volume first, with null entries for volumes
        // that are not available.
        File[] externalFilesDirs = androidx.core.content.ContextCompat.getExternalFilesDirs(appContext, null);
        List<File> fileList = new ArrayList<File>();
        for (File file : externalFilesDirs) {
            if (file != null) {
                // Climb from <volume>/Android/data/<package>/files up to the volume root
                fileList.add(file.getParentFile().getParentFile().getParentFile().getParentFile());
            }
        }
        extraStorageCount = fileList.size() - 1;
        // When no volume is found, rootPath keeps its earlier value, which the writability check
        // below then handles.
        if (fileList.size() > 0) rootPath = fileList.get(0).toString();

        // Release builds at API 29 or lower keep raw volume roots; any later SDK, or a build whose
        // codename is "R", uses the Download folder instead.
        if (osversion <= Build.VERSION_CODES.Q && !Build.VERSION.CODENAME.equals("R") ) {
            primaryRoot = "/storage/emulated";
        }
        else {
            // For example "/storage/emulated/0" becomes "/storage/emulated/0/Download", which then
            // also serves as primaryRoot.
            rootPath = rootPath + "/Download";
            primaryRoot = rootPath;
        }

        extraStorageDirs = new ArrayList<String>();
        // Starts at 1 because index 0 is the primary volume already held in rootPath.
        for (int ii = 1; ii < fileList.size(); ii++) {
            if (osversion <= Build.VERSION_CODES.Q && !Build.VERSION.CODENAME.equals("R") )
                extraStorageDirs.add(fileList.get(ii).toString());
            else
                extraStorageDirs.add(fileList.get(ii).toString()+"/Download");
        }

        String dataDir = null;
        // Context.getDataDir exists only from API 24, so older releases leave dataDir null.
        if (osversion >= Build.VERSION_CODES.N ) {
            dataDir = context.getDataDir().getAbsolutePath();
        }
        String filesDir = context.getFilesDir().getAbsolutePath();
        String cacheDir = context.getCacheDir().getAbsolutePath();

        String rootDir = Environment.getRootDirectory().getAbsolutePath();
        String dataDir2 = Environment.getDataDirectory().getAbsolutePath();
        String dcDir = Environment.getDownloadCacheDirectory().getAbsolutePath();

        String estate = Environment.getExternalStorageState();
        File efile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        String externalPath = "";
        if (Environment.MEDIA_MOUNTED.equals(estate)) {
            File externalStorage = Environment.getExternalStorageDirectory();
            externalPath = externalStorage.getPath();
        }
        // Fall back to internal app storage when no writable external root exists
        if (rootPath.equals("") || !isWritable(rootPath)) {
            // Both fields are set together so that getStorageIndex and isStorageRoot match the
            // same folder that getRootPath reports.
            if (dataDir == null) {
                rootPath = filesDir;
                primaryRoot = filesDir;
            }
            else {
                rootPath = dataDir;
                primaryRoot = dataDir;
            }
        }
    }

    /**
     * Repeats the constructor's detection with the stored context, for example after a volume has
     * been added or removed; it needs a prior constructor call.
     */
    public void reload()
    {
        int osversion = Build.VERSION.SDK_INT;

        NetFileApp.logger.reportInfo("== reload == \n");

        File[] externalFilesDirs = androidx.core.content.ContextCompat.getExternalFilesDirs(appContext, null);
        List<File> fileList = new ArrayList<File>();
        for (File file : externalFilesDirs) {
            if (file != null) {
                // Climb from <volume>/Android/data/<package>/files up to the volume root
                fileList.add(file.getParentFile().getParentFile().getParentFile().getParentFile());
            }
        }
        extraStorageCount = fileList.size() - 1;
        if (fileList.size() > 0) rootPath = fileList.get(0).toString();

        if (osversion <= Build.VERSION_CODES.Q && !Build.VERSION.CODENAME.equals("R") ) {
            primaryRoot = "/storage/emulated";
        }
        else {
            rootPath = rootPath + "/Download";
            primaryRoot = rootPath;
        }

        extraStorageDirs = new ArrayList<String>();
        for (int ii = 1; ii < fileList.size(); ii++) {
            if (osversion <= Build.VERSION_CODES.Q && !Build.VERSION.CODENAME.equals("R") )
                extraStorageDirs.add(fileList.get(ii).toString());
            else
                extraStorageDirs.add(fileList.get(ii).toString()+"/Download");
        }

        String dataDir = null;
        if (osversion >= Build.VERSION_CODES.N ) {
            dataDir = appContext.getDataDir().getAbsolutePath();
        }
        String filesDir = appContext.getFilesDir().getAbsolutePath();
        String cacheDir = appContext.getCacheDir().getAbsolutePath();

        String rootDir = Environment.getRootDirectory().getAbsolutePath();
        String dataDir2 = Environment.getDataDirectory().getAbsolutePath();
        String dcDir = Environment.getDownloadCacheDirectory().getAbsolutePath();

        String estate = Environment.getExternalStorageState();
        String externalPath = "";
        if (Environment.MEDIA_MOUNTED.equals(estate)) {
            File externalStorage = Environment.getExternalStorageDirectory();
            externalPath = externalStorage.getPath();
        }
        // Fall back to internal app storage when no writable external root exists
        if (rootPath.equals("") || !isWritable(rootPath)) {
            if (dataDir == null) {
                rootPath = filesDir;
                primaryRoot = filesDir;
            }
            else {
                rootPath = dataDir;
                primaryRoot = dataDir;
            }
        }
    }
    /**
     * File.canWrite returns false for a path that does not exist.
     */
    public static boolean isWritable(String path) {
        File f = new File(path);
        return f.canWrite();
    }

    /**
     * Compares the whole path ignoring case, so "/STORAGE/EMULATED" matches while
     * "/storage/emulated/" with a trailing slash does not.
     */
    public static boolean isStorageRoot(String path) {
        if (path.toLowerCase().equals(primaryRoot.toLowerCase())) {
            return true;
        } else {
            for (int ii = 0; ii < extraStorageDirs.size(); ii++) {
                if (path.toLowerCase().equals(extraStorageDirs.get(ii).toString().toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes children depth first because File.delete fails on a non-empty folder; listFiles
     * returns null for a plain file, so the file itself is just deleted, and failures are not
     * reported.
     */
    public static void deleteTree(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (int ii = 0; ii < files.length; ii++) {
                if (files[ii].isDirectory()) {
                    deleteTree(files[ii]);
                } else files[ii].delete();
            }
        }
        file.delete();
    }

    /**
     * Gives the same result as deleteTree, and subfolders are removed through deleteTree.
     */
    public static void deleteTreeDirect(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (int ii = 0; ii < files.length; ii++) {
                if (files[ii].isDirectory()) {
                    deleteTree(files[ii]);
                } else files[ii].delete();
            }
        }
        file.delete();
    }

    /**
     * Returns 0 both for a missing file and for an empty one.
     */
    public static long getFileLength(String path) {
        long result = 0;
        File file = new File(path);
        if (file.exists())
            result = file.length();
        return result;
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the current unit equals unitName,
     * whichever comes first, and stops at GB. unitName must include the leading space, for example
     * " KB". Example: 1536 bytes gives "1.5 KB". Digits are grouped according to the default locale.
     */
    public static String formatSizeInUnit(long size, String unitName) {
        String result = "0 byte";
        String units[] = { " byte", " KB", " MB", " GB" };
        double inspace = size;
        double outspace;
        // Zero and negative sizes both give "0 byte".
        if (1 > size) {
            result = "0" + units[0];
        } else {
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(2);
            for (int i = 0; i < 4; i++) {
                String unit = units[i];
                outspace = inspace / 1024;
                // Example: 5,242,880 with " KB" skips " byte" because 5120 is not below 1, then
                // stops at " KB" and gives "5,120 KB"; an unmatched unitName lets the loop run on
                // to GB at most.
                if (outspace < 1 || unit.equals(unitName) || i == units.length - 1) {
                    result = format.format(inspace) + unit;
                    break;
                }
                inspace = outspace;
            }
        }
        return result;
    }

    /**
     * Never returns bytes for a positive size: 512 gives "0.5KB" and 1,572,864 gives "1.5MB", with
     * no space before the unit; zero or negative gives "0Byte".
     */
    public static String formatSize(long size) {
        String result;
        if (size > 0) {
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(2);
            double space = (double) size / 1024;
            result = format.format(space) + "KB";
            if (space >= 1024) {
                space = space / 1024;
                result = format.format(space) + "MB";
                if (space >= 1024) {
                    space = space / 1024;
                    result = format.format(space) + "GB";
                }
            }
        } else {
            result = "0Byte";
        }
        return result;
    }

    public static String getRootPath() {
        return rootPath;
    }

    public static int getExtraStorageCount() {
        return extraStorageCount;
    }

    /**
     * Reports only the first extra volume, even when several were found.
     */
    public static String getExtraStoragePath() {
        if (extraStorageDirs.size() == 0) {
            return "";
        }
        return extraStorageDirs.get(0).toString();
    }

    /**
     * Returns the extra volume's folder when it can be written, otherwise this app's own files
     * folder on that volume.
     */
    public static String getAppExternalFilesPath() {
        if (extraStorageDirs.size() == 0) {
            return "";
        } else if (isWritable(extraStorageDirs.get(0).toString())) {
            return extraStorageDirs.get(0).toString();
        } else {
            return extraStorageDirs.get(0).toString() + "/Android/data/"
                    + appContext.getPackageName() + "/files";
        }

    }

    /**
     * Checks primaryRoot first and then each extra folder by prefix, returning 0 for primary, 1
     * upward for extras in detection order, and -1 when none match.
     */
    public static int getStorageIndex(String path) {
        if (path.startsWith(primaryRoot)) {
            return 0;
        } else {
            for (int ii = 0; ii < extraStorageDirs.size(); ii++) {
                if (path.startsWith(extraStorageDirs.get(ii).toString())) {
                    return ii + 1;
                }
            }
        }
        return -1;
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Also returns true when anything, a plain file included, already exists at the path.
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return true;
    }

    public static boolean renameFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        if (oldFile.exists()) {
            // renameTo works only within one volume, so moving between primary and extra storage
            // returns false.
            return oldFile.renameTo(new File(newPath));
        }
        return false;
    }

    public static String getFileExtension(String path) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        // getFileExtensionFromUrl returns "" for names holding characters such as spaces, so "my
        // clip.MP4" goes to the fallback and gives "mp4".
        String extension = myMime.getFileExtensionFromUrl(path);
        if (extension.trim().length() == 0) {
            int i = path.lastIndexOf(".");
            i = i + 1;
            // A name ending in a dot, such as "notes.", leaves i equal to the length and keeps the
            // empty extension.
            if (i < path.length() && i > 0) {
                extension = path.substring(i);
            }
        }
        return extension.toLowerCase();
    }

    public static long getFreeSpaceAt(String path) {
        Long freespace;
        File src = new File(path);

        // getFreeSpace exists from API 9; older releases use StatFs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            freespace = Long.valueOf(src.getFreeSpace());
        } else {
            StatFs stat = new StatFs(src.getPath());
            // Both factors are cast to long before multiplying, since 4096 bytes times 1,000,000
            // blocks would overflow an int.
            freespace = Long.valueOf((long) stat.getBlockSize()
                    * (long) stat.getAvailableBlocks());
        }
        return freespace;
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static String getParentPath(String path) {
        File targetfile = new File(path);
        return targetfile.getParent();
    }

    /**
     * Measured on the volume holding rootPath, which is internal app storage after the fallback.
     */
    public static long getFreeSpace() {
        Long freespace;
        File src = new File(rootPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            freespace = src.getFreeSpace();
        } else {
            StatFs stat = new StatFs(src.getPath());
            freespace = (long) stat.getBlockSize()
                    * (long) stat.getAvailableBlocks();
        }
        return freespace.longValue();
    }

    public static long getTotalSpace() {
        Long totalspace;
        File src = new File(rootPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            totalspace = src.getTotalSpace();
        } else {
            StatFs stat = new StatFs(src.getPath());
            totalspace = (long) stat.getBlockSize()
                    * (long) stat.getBlockCount();
        }
        return totalspace.longValue();
    }

    public static long getExtraFreeSpace() {
        // With no extra volume, or before construction, the count is 0 or below and -1 is
        // returned.
        if (extraStorageCount > 0)
        {
            String path = extraStorageDirs.get(0).toString();
            if (path == null) return -1L;
            Long freespace;
            File src = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                freespace = src.getFreeSpace();
            } else {
                StatFs stat = new StatFs(src.getPath());
                freespace = (long) stat.getBlockSize()
                    * (long) stat.getAvailableBlocks();
            }
            return freespace.longValue();
        }
        return -1L;
    }

    public static long getExtraTotalSpace() {
        if (extraStorageCount > 0)
        {
            String path = extraStorageDirs.get(0).toString();
            if (path == null) return -1L;
            Long totalspace;
            File src = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                totalspace = src.getTotalSpace();
            } else {
                StatFs stat = new StatFs(src.getPath());
                totalspace = (long) stat.getBlockSize()
                        * (long) stat.getBlockCount();
            }
            return totalspace.longValue();
        }
        return -1L;
    }

    /**
     * For example "/storage/emulated/0/Download/Netfile" on newer releases.
     */
    public static String getNetFileDirectory() {
        return getRootPath() + "/Netfile";
    }

    public static String stripExtension(String filename) {
        String newFilename = filename;
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        int i = filename.lastIndexOf(".");
        i = i + 1;
        // The check i > 1 keeps names whose only dot is first: ".txt" is returned unchanged, while
        // "a.txt" becomes "a" and "a.tar.gz" becomes "a.tar".
        if (i < filename.length() && i > 1) {
            newFilename = filename.substring(0, i - 1);
        }
        return newFilename;
    }
};
