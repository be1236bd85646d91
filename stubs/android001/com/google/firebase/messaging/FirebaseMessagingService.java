/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging): Firebase can't start here
 * without a Firebase project, so no push server delivers messages; a message handed to onMessageReceived runs the app's code.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
