/*
 * Delivers FCM messages to `CGFcmMessagingService` and checks that Unity receives them with an app
 * state that follows the activity lifecycle: 1 while the game is in the foreground, 2 after it is
 * paused and stopped.
 */
package com.caltanix.sdk.caffeine.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melsalia.puzzlehero.UnityHost;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/** Messages reach Unity with the app's state, which the process lifecycle gives (one process). */
@RunWith(RobolectricTestRunner.class)
public class CGFcmMessagingServiceTest {

    /** FCM delivers a message to the app's messaging service. */
    private static void push(String campaign) {
        Intent message = new Intent().putExtra("google.message_id", "m-" + campaign).putExtra("from", "1001")
                .putExtra("title", "Your lives are full").putExtra("campaign_id", campaign);
        // Robolectric creates the service and hands it the intent, which is how the message
        // arrives.
        Robolectric.buildService(CGFcmMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void messagesReachUnityWithTheAppState() throws Exception {
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT);
        try {
            UnityHost unity = new UnityHost();
            unity.install("sandbox");
            push("c1");
            JSONObject received = unity.await("OnSdkReceiveNotificationMessage");
            assertEquals("fcm", received.getString("channel"));
            assertEquals(1, received.getInt("appState"));
            assertEquals("c1", new JSONObject(received.getString("message")).getString("campaign_id"));

            unity.messages.clear();
            // The state changes only after the lifecycle events are processed, so the looper runs
            // for one second before the second push.
            unity.controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            push("c2");
            assertEquals(2, unity.await("OnSdkReceiveNotificationMessage").getInt("appState"));
        } finally {
            backend.stop();
        }
    }
}
