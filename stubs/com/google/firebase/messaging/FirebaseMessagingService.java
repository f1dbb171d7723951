/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService (FCM can't be had here). Play
 * services start the app's messaging service with each message as the intent's extras; the
 * service hands it to onMessageReceived. A run or test plays FCM by starting the service so.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) { }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            // Runs on the main thread here; Firebase calls it on a background thread.
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
