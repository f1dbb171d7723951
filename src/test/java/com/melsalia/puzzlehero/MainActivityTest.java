/*
 * Checks that MainActivity hands itself to the SDK as the current activity and installs the crash
 * handler. It also checks that earlier notifications are cleared, that permission results reach
 * Unity as a name-to-result JSON map, and that lifecycle and activity-result events reach CGProbe
 * in order. Every test runs against a backend serving probe-config.json.
 */
package com.melsalia.puzzlehero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.beldelin.tools.crashhandler.CrashHandler;
import com.caltanix.sdk.probe.CGProbe;
import com.caltanix.sdk.utils.ContextUtils;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(BackendStandIn.PORT, "backend/probe-config.json");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void onCreateHandsTheActivityToTheSdkStartsToolsAndClearsNotifications() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted before the activity exists, so a count of zero afterwards
        // shows that onCreate cleared it.
        notifications.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        notifications.notify(1, new Notification.Builder(app, "c").setContentTitle("old").build());

        // Building a UnityHost runs the startup provider and sets the activity up through resume,
        // so onCreate has already run by this line.
        MainActivity activity = new UnityHost().controller.get();
        assertSame(activity, ContextUtils.getCurrentActivity());
        assertSame(activity, MainActivity.Instance);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void permissionResultsReachUnityAsANameToResultMap() throws Exception {
        UnityHost unity = new UnityHost();
        unity.install("sandbox");
        unity.controller.get().onRequestPermissionsResult(3, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject permissions = new JSONObject(unity.await("OnRequestPermissionResult").getString("permissions"));
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the map carries Android's raw
        // result values.
        assertEquals(0, permissions.getInt("android.permission.CAMERA"));
        assertEquals(-1, permissions.getInt("android.permission.RECORD_AUDIO"));
    }

    @Test
    public void lifecycleAndActivityResultsReachTheModules() throws Exception {
        UnityHost unity = new UnityHost();
        unity.install("sandbox");
        // restart is followed by start, but the expected list holds only that start, with no entry
        // for restart itself.
        unity.controller.pause().stop().restart().resume();
        unity.controller.get().onActivityResult(7, 0, null);
        unity.controller.pause().stop().destroy();
        // The expected list begins at pause, so the create and resume done during UnityHost's
        // setup are expected to leave no entries.
        assertEquals(Arrays.asList("pause", "stop", "start", "resume", "activityResult:7", "pause", "stop", "destroy"), CGProbe.calls);
    }
}
