package com.IxdeMex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.IxdeMex.adapter.FileDownloader;

/**
 * Runs the FileDownloader of the download list in the foreground. The extra "p_value" says what
 * to do: START runs it unless it already runs, STOP ends it (its notification stays, showing how
 * the download ended), RESTART resumes a download that was running when the system ended the
 * service. Ending while downloading asks RestartService, through its broadcast, to start it again.
 */
public class FDownloadService extends Service {
    private FileDownloader downloader = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String value = intent != null ? intent.getStringExtra("p_value") : "RESTART";
        if ("STOP".equals(value) || !("START".equals(value) || NetFileApp.downloading)) {
            stopDownloader();
            stopForeground(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(1, new NotificationCompat.Builder(this, "NetFile Down Status")
                .setSmallIcon(R.drawable.icon_16)
                .setContentTitle("파일박스 마이폴더")
                .setContentText("파일박스 다운로드 실행중")
                .setContentIntent(NetFileApp.mainIntent)
                .setOngoing(true)
                .build());
        if (downloader == null || !downloader.isAlive()) {
            downloader = new FileDownloader();
            downloader.start();
        }
        return START_STICKY;
    }

    private void stopDownloader() {
        if (downloader != null) {
            downloader.cancelled = true;
            downloader = null;
        }
    }

    @Override
    public void onDestroy() {
        stopDownloader();
        super.onDestroy();
        if (NetFileApp.downloading) {
            sendBroadcast(new Intent("ACTION.RESTART.FDownloadService").setClass(this, RestartService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
