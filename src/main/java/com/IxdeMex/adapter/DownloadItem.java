/*
 * Holds one download entry: who and what to fetch, where to save it, how far it has got, its state
 * and its retry count. The mode "1" constructor takes a file id, extra info and a numeric total
 * size, while the mode "0" constructor takes a remote name and builds a download URL instead.
 * Downloaded bytes are offset plus sessionBytes, and calcPercent and buildProgressText work from
 * that sum. updateProgress and resolveSaveName read the file on disk under saveDir to refresh
 * sessionBytes. getStatusText turns the state into a display label.
 */
package com.IxdeMex.adapter;

import android.os.Environment;

import com.IxdeMex.util.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadItem {
    /**
     * "1" after the constructor that takes a file id, "0" after the one that builds a download
     * URL.
     */
    String mode = "0";
    /**
     * Suffix counter for numbered save names; resolveSaveName only raises it and nothing resets
     * it.
     */
    int duplicateIndex = 0;
    /**
     * Stays empty until resolveSaveName fills it from fileName.
     */
    String saveName = "";
    String userId = "";
    String physFileName = "";
    String fileId = "";
    String speed = "0";
    String extraInfo = "";
    String fileName = "";
    long totalSize = 0L;
    String saveDir = "";
    String saveDate = "";
    String remoteName = "";
    String serverError = "";
    /**
     * Bytes counted before this session; getDownloadedBytes adds it to sessionBytes.
     */
    public long offset = 0L;
    public long sessionBytes = 0L;
    public int percent = 0;
    String downloadUrl = "";
    DownloadListener fileType;
    boolean active;
    int retries;
    DownloadState state;

    /**
     * Only called for DOWN_ING. With a positive total it shows the downloaded bytes in
     * parentheses, then the total, both formatted by StorageUtils. With a total of zero or less it
     * also resets percent to 0 and returns an empty string.
     */
    String buildProgressText() {
        if (this.getTotalSize() > 0) {
            return "(" + StorageUtils.formatSize(this.getDownloadedBytes()) + ")"
                    + StorageUtils.formatSize(this.getTotalSize());
        }
        this.setPercent(0);
        return "";
    }


    /**
     * totalSize must be decimal digits, because Long.parseLong throws NumberFormatException on
     * empty or non-numeric text. savePath and saveDate must not be null, since equals is called on
     * them. Only the last path segment of fileName is kept.
     */
    public DownloadItem(String userId,
                        String physFileName,
                        String fileName,
                        String totalSize,
                        String fileId,
                        String serverFileName,
                        String extraInfo,
                        String savePath,
                        // Save path
                        String saveDate,
                        // Save date
                        String speed,
                        DownloadListener fileType) {
        this.mode = "1";
        this.userId = userId;
        this.physFileName = physFileName;
        this.fileId = fileId;
        this.extraInfo = extraInfo;

        this.totalSize = Long.parseLong(totalSize);
        this.fileName = baseName(fileName);
        this.fileType = fileType;
        this.active = true;
        this.speed = speed;
        this.retries = 0;
        this.state = DownloadState.DOWN_READY;
        // An empty savePath falls back to a fixed folder under external storage, which is created
        // first.
        if (!savePath.equals("")) {
            this.saveDir = savePath;
        } else {
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Filebox";
            StorageUtils.createDirectory(savePath);
            this.saveDir = savePath;
        }

        // An empty saveDate becomes today's date in yyyy/MM/dd form.
        if (saveDate.equals("")) {
            this.saveDate = new SimpleDateFormat("yyyy/MM/dd", Locale.KOREA).format(new Date());
        } else {
            this.saveDate = saveDate;
        }

    }

    /**
     * totalSize stays 0 here until setTotalSize is called, and fileId and extraInfo stay empty.
     * Any code that divides by the total needs it set first.
     */
    public DownloadItem(String userId,
                        String physFileName,
                        String remoteName,
                        String fileName,
                        String savePath,
                        String saveDate,
                        String speed,
                        DownloadListener fileType) {
        this.mode = "0";
        this.userId = userId;
        this.physFileName = physFileName;
        this.remoteName = remoteName;
        this.fileName = baseName(fileName);
        this.fileType = fileType;
        this.active = true;
        this.speed = speed;
        this.retries = 0;
        this.state = DownloadState.DOWN_READY;
        if (!savePath.equals("")) {
            this.saveDir = savePath;
        } else {
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Filebox";
            StorageUtils.createDirectory(savePath);
            this.saveDir = savePath;
        }

        if (saveDate.equals("")) {
            this.saveDate = new SimpleDateFormat("yyyy/MM/dd", Locale.KOREA).format(new Date());
        } else {
            this.saveDate = saveDate;
        }

        // physFileName and userId are appended to the query string exactly as given.
        this.downloadUrl = "http://www.filebox.example/downapp/chkurl.jsp?phy_file_name=" + physFileName + "&user_id=" + userId;

    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void toggleActive() {
        this.active = !this.active;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setFileName(String fileName) {
        this.fileName = baseName(fileName);
    }

    /**
     * Drops any directory part, so "dir/sub/a.txt" gives "a.txt". A null name passes through as
     * null.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    public void setServerError(String serverError) {
        this.serverError = serverError;
    }

    public void setSessionBytes(long sessionBytes) {
        this.sessionBytes = sessionBytes;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }


    /**
     * Multiplies before dividing so the integer result keeps precision. Example: offset 500 plus
     * sessionBytes 250 out of 1000 gives 75000 / 1000 = 75.
     */
    public void calcPercent() {
        setPercent((int) (getDownloadedBytes() * 100 / getTotalSize()));
    }

    public DownloadState getState() {
        return this.state;
    }

    public int getRetries() {
        return this.retries;
    }

    public void resetRetries() {
        this.retries = 0;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public void incrementRetries() {
        this.retries++;
    }


    /**
     * Measures the file at saveDir/fileName. Its length replaces sessionBytes, and percent is
     * computed from that length alone, without offset. Example: 300 bytes on disk of 1200 gives
     * 25. With no file, percent becomes 0 and sessionBytes is left unchanged.
     */
    public void updateProgress() {
        String tempPathFile = saveDir + "/" + fileName;
        File tmpFile = new File(tempPathFile);

        if (!tmpFile.exists()) {
            this.percent = 0;
        } else {
            this.sessionBytes = tmpFile.length();
            this.percent = (int)((this.sessionBytes * 100) / (this.totalSize));
        }

    }

    /**
     * Picks the local target name before writing. If saveName is unused on disk, it is taken and
     * sessionBytes is zeroed for a fresh start. If a file with that name is no larger than
     * totalSize, it is kept and its length becomes sessionBytes, so the transfer can continue from
     * there. Example: fileName a.zip with total 100 and an existing 150-byte a.zip gives saveName
     * a(1).zip, which is checked again by recursion.
     */
    void resolveSaveName() {
        if (this.saveName.equals("")) {
            this.saveName = this.fileName;
        }

        String tempPathFile = saveDir + "/" + this.saveName;
        File tmpFile = new File(tempPathFile);

        if (!tmpFile.exists()) {
            this.fileName = this.saveName;
            this.setSessionBytes(0);
            return;
        }

        long bytes = tmpFile.length();

        // an existing file larger than the download gets a numbered name
        if (this.totalSize < bytes) {
            // The suffix is built from fileName, not saveName, so each retry replaces the previous
            // number instead of stacking suffixes.
            this.duplicateIndex++;

            this.saveName = StorageUtils.stripExtension(this.fileName)
                    + "(" + this.duplicateIndex + ")."
                    + StorageUtils.getFileExtension(this.fileName);


            // Recursion stops at the first name that is absent or not larger than totalSize.
            resolveSaveName();
        } else {
            this.fileName = this.saveName;
            this.setSessionBytes(bytes);
            return;
        }
    }

    public boolean getActive() {
        return this.active;
    }

    public String getFileId() {
        return this.fileId;
    }

    public String getRemoteName() {
        return this.remoteName;
    }

    /**
     * Progress callers such as calcPercent and buildProgressText rely on this sum, not on
     * sessionBytes alone.
     */
    public long getDownloadedBytes() {
        return this.offset + this.sessionBytes;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public DownloadListener getFileType() {
        return this.fileType;
    }

    public String getMode() {
        return this.mode;
    }

    /**
     * Waiting, stopped, done and most error states map to fixed labels. DOWN_ING shows the size
     * text, and any state not listed here gives an empty string.
     */
    public String getStatusText() {
        switch (state) {
            case DOWN_READY:
                return "대기중";

            case DOWN_READY2:
                return "요청중";

            case DOWN_START:
                return "전송대기";

            case DOWN_ING:
                return buildProgressText();
            case DOWN_STOP:
                return "중지";
            case DOWN_SUCCESS:
                return "완료";

            case DOWN_ERROR:
                return "오류";
            case DOWN_ERROR1:
                return "오류1";
            case DOWN_ERROR2:
                return "오류2";
            case DOWN_ERROR3:
                return "오류3";
            case DOWN_ERROR4:
                return "오류4";
            case DOWN_ERROR5:
                return "오류5";
            case DOWN_ERROR6:
                return "오류6";
            case DOWN_ERROR7:
                return "오류7";
            case DOWN_ERROR8:
                return "오류8";
            case DOWN_ERROR9:
                return "오류9";

            case DOWN_SOCK_ERROR:
            case DOWN_SOCK_CREAT_ERROE:
            case DOWN_SERVER_ERROR:
                // These three states show whatever was last passed to setServerError, which starts
                // as an empty string.
                return getServerError();

            case DOWN_WRITE_ERROR:
                return "파일생성권한";

            case DOWN_ID_ERROR:
                return "ID 불일치";

            case DOWN_BLOCK:
                return "차단";

            case DOWN_UNKNOWN_ERROR:
                return "조회오류";

            case DOWN_ERROR_STORAGEFREE:
                return "저장공간 부족";

            case DOWN_EXPIRE_ERROR:
                return "정액제 만료";

            case DOWN_COIN_ERROR:
                return "정액제 또는 코인 부족";

            case DOWN_PERMISSION:
                return "결재오류";
            case DOWN_DOWNDATE_ERROR:
                return "다운기간초과";
            case DOWN_DOWNCNT_ERROR:
                return "다운횟수초과";
            case DOWN_MYFOLDER_LOGIN_ERROR:
                return "중복 로그인 또는 타임아웃";
            case DOWN_ETC:
                return "기타";
        }

        return "";
    }

    public int getPercent() {
        return this.percent;
    }

    public String getSpeed() {
        return this.speed;
    }

    public String getSaveDate() {
        return this.saveDate;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getPhysFileName() {
        return this.physFileName;
    }

    public String getServerError() {
        return this.serverError;
    }

    public String getSaveDir() {
        return this.saveDir;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public String getUserId() {
        return this.userId;
    }

    public long getSessionBytes() {
        return this.sessionBytes;
    }

}
