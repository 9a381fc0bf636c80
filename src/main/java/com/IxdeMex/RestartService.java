/*
 * Receives a broadcast and, only when its action is the restart action, starts FDownloadService
 * with the extra "p_value" set to "RESTART". On Android 8.0 (API 26) and later it uses
 * startForegroundService; earlier releases use startService.
 */
package com.IxdeMex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class RestartService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("ACTION.RESTART.FDownloadService")) {
            Log.i("000 FDownloadService", "ACTION.RESTART.FDownloadService ");

            // A service launched through startForegroundService must call startForeground soon
            // after it starts, or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(context, FDownloadService.class);
                serviceIntent.putExtra("p_value", "RESTART");
                context.startForegroundService(serviceIntent);
            } else {
                Intent serviceIntent = new Intent(context, FDownloadService.class);
                serviceIntent.putExtra("p_value", "RESTART");
                context.startService(serviceIntent);
            }
        }
    }
}
