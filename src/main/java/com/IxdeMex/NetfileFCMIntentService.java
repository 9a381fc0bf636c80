/*
 * A Firebase messaging service that adds no behaviour of its own.
 */
package com.IxdeMex;

import com.google.firebase.messaging.FirebaseMessagingService;

public class NetfileFCMIntentService extends FirebaseMessagingService {
}
