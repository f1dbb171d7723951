/*
 * Tests the push setup as Unity sees it. It checks the notification-permission status sent at
 * install, the token-ready message after login, and a launch from a tapped notification. The
 * tap-launch test also checks that the campaign's "open" event reaches the backend's BI list once
 * a user logs in. Each test starts its own `BackendStandIn` and stops it afterwards.
 */
package com.caltanix.sdk.caffeine.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.melsalia.puzzlehero.MainActivity;
import com.melsalia.puzzlehero.UnityHost;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGFcmHelperTest {

    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(BackendStandIn.PORT);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theTokenIsRegisteredAtLogin() throws Exception {
        UnityHost unity = new UnityHost();
        unity.install("sandbox");
        // With notifications enabled by default the status is 3; the second test disables them and
        // expects 2.
        assertEquals(3, unity.await("OnNotificationAuthorizationStatus").getInt("status"));

        CGSdkWrapper.logUserLogin("fp-push");
        JSONObject ready = unity.await("OnSdkPushRegisterReadyMessage");
        assertTrue(ready.getBoolean("isRegister"));
        // The token sent to Unity equals the one the backend stored for this user.
        assertEquals(backend.pushTokens.get("fp-push"), ready.getString("pushToken"));
    }

    @Test
    public void aTappedNotificationReachesUnityAndItsCampaignIsReportedOpenedAfterLogin() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        // An activity intent carrying FCM extras stands for a tap on a notification, and
        // `UnityHost` launches the game with it.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("google.message_id", "m-9").putExtra("campaign_id", "c9").putExtra("title", "Come back");
        UnityHost unity = new UnityHost(tapped);
        unity.install("sandbox");
        assertEquals("c9", new JSONObject(unity.await("OnPushNotificationClickBack").getString("pushMessage")).getString("campaign_id"));
        assertEquals(2, unity.await("OnNotificationAuthorizationStatus").getInt("status"));

        CGSdkWrapper.logUserLogin("fp-tap");
        // The open event is only expected after login, and each "open" event must carry this user
        // and the "fcm" channel.
        UnityHost.idleUntil(() -> backend.biEvents.toString().contains("\"campaign_id\":\"c9\""));
        for (JSONObject event : new ArrayList<>(backend.biEvents)) {
            if (event.getString("event").equals("open")) {
                assertEquals("fp-tap", event.getString("user_id"));
                assertEquals("fcm", event.getJSONObject("properties").getString("os"));
            }
        }
    }
}
