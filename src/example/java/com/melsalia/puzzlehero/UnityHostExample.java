package com.melsalia.puzzlehero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltanix.sdk.unity3d.core.CGSdkWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/**
 * The start: plays Unity's part on the Android host (Robolectric). It starts the backend
 * stand-in, starts MainActivity as Android does, sets the Unity callback, installs the SDK in the
 * sandbox environment and prints every message Unity would get.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private final List<String> messages = new CopyOnWriteArrayList<>();

    private void waitForMessages(int count) throws InterruptedException {
        for (int i = 0; i < 200 && messages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            CGSdkWrapper.setDelegate(message -> {
                System.out.println("Unity <- " + message);
                messages.add(message);
            });
            CGSdkWrapper.install("sandbox");
            waitForMessages(1);
            System.out.println("isSdkInstalled: " + CGSdkWrapper.isSdkInstalled());

            CGSdkWrapper.logUserLogin("fp-10001");
            CGSdkWrapper.traceData("level_complete", "{\"level\":\"3\"}", 1);
            CGSdkWrapper.quaryDeviceLevel("{\"gameName\":\"PuzzleHero\",\"systemMemorySize\":4096,\"processorCount\":8}");
            waitForMessages(2);
            System.out.println("BI events received by the backend: " + backend.biEvents);
            System.out.println("RUM events received by the backend: " + backend.rumEvents);
        } finally {
            backend.stop();
        }
    }
}
