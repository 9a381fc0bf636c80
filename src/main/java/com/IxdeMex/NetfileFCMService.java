/*
 * Turns each Firebase data message into a local notification, passing its TITLE, MSG and LINKURL
 * fields unchanged to NetFileApp.showPushNotification.
 */
package com.IxdeMex;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class NetfileFCMService extends FirebaseMessagingService {
    private void sendNotification( Context context, String title, String msg, String url) {

        // Ids fall in 0 to 9, so at most ten push notifications coexist; a repeated id replaces
        // the earlier notification.
        NetFileApp.showPushNotification( new Random().nextInt(10), title, msg, url);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String,String> data = remoteMessage.getData();

        String title    = data.get("TITLE");
        String message  = data.get("MSG");
        // Missing keys give null; a null LINKURL makes MainTabActivity show the download page when
        // the notification is tapped.
        String url      = data.get("LINKURL");

        sendNotification(getApplicationContext(), title, message, url);
    }
}
