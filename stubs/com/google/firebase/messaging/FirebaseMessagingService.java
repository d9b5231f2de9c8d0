/*
 * Stand-in for Firebase Cloud Messaging's service base class (not served at a fitting version).
 * There is no push server: a run delivers a push by calling onMessageReceived, and a new token by
 * calling onNewToken, on the app's subclass.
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
