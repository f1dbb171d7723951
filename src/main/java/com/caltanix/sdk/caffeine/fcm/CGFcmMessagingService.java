/*
 * Passes Firebase Cloud Messaging events to the game's push listener from two places.
 * onMessageReceived runs for each message the app receives. It passes the message's data map as
 * JSON text under the channel name, along with whether any activity of the process is at least
 * started. onAppStart is called with the launching activity and reads that activity's intent. Both
 * do nothing when the game has set no listener.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.caltanix.sdk.CGSdk;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * The app's FCM messaging service: a push message goes to the game's push listener, with whether
 * the app is in the foreground. It also tells the game, as the push helper starts, whether the
 * app was opened from a notification and whether notifications are enabled.
 */
public class CGFcmMessagingService extends FirebaseMessagingService {
    /**
     * The channel name the game receives with every message from this service.
     */
    static final String CHANNEL = "fcm";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        CGSdk.OnReceivePushNotificationListener listener = CGSdk.getNotificationListener();
        if (listener != null) {
            // STARTED on the process lifecycle means at least one activity is visible, so a
            // message that arrives while the game is on screen counts as foreground.
            boolean foreground = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
            listener.onReceivePushNotification(CHANNEL, foreground, new JSONObject(message.getData()).toString());
        }
    }

    /**
     * A tapped notification opens the app with the message as the activity's extras: the game
     * gets its data, and its campaign is queued to be reported as opened once a user logs in.
     */
    static void onAppStart(Activity activity, CGFcmHelper helper) {
        CGSdk.OnReceivePushNotificationListener listener = CGSdk.getNotificationListener();
        if (listener == null || activity == null) {
            return;
        }
        Bundle extras = activity.getIntent().getExtras();
        // Only an intent that carries an FCM message id counts as opened from a notification; a
        // plain launch skips straight to the status report.
        if (extras != null && extras.containsKey("google.message_id")) {
            Map<String, String> data = new RemoteMessage(extras).getData();
            listener.onPushNotificationClickBack(new JSONObject(data).toString());
            if (data.containsKey("campaign_id")) {
                helper.writeCustomQueue(activity, data.get("campaign_id"));
            }
        }
        // The permission status is reported on every call that has a listener and an activity,
        // whether or not a notification opened the app.
        listener.onNotificationAuthorizationStatus(((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled());
    }
}
