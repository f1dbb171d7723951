/*
 * Builds MainActivity through Robolectric and registers a callback that parses each SDK-to-Unity
 * message as JSON and keeps it. Tests install the SDK, then find messages by their
 * callback_function_name. A store screen is any activity started for result, and it is closed by
 * feeding its own intent back as an OK result. Every wait shares one polling loop that pumps the
 * main looper and gives up after about five seconds.
 */
package com.melsalia.puzzlehero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Unity's part in tests: starts MainActivity as Android does and keeps every message the SDK
 * sends to Unity.
 */
public class UnityHost {

    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    public final ActivityController<MainActivity> controller;
    /** Unity's callback, for CGSdkWrapper and each other wrapper's setDelegate. */
    public final CGSDKUnityCallBack callback = message -> {
        try {
            messages.add(new JSONObject(message));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    };

    public UnityHost() {
        this(null);
    }

    /**
     * The process starts as Android starts it: its startup provider, then the launcher activity,
     * with the intent it was launched with (a tapped notification, a link) where there is one.
     */
    public UnityHost(Intent launch) {
        // The startup provider runs before the activity is built, as its initializers would at
        // process start.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melsalia.puzzlehero.androidx-startup");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The delegate is set only after setup, so any message sent during onCreate cannot reach
        // this callback.
        CGSdkWrapper.setDelegate(callback);
    }

    /** Waits until the game opens a store's purchase screen, and gives its intent. */
    public Intent awaitStoreScreen() throws InterruptedException {
        ShadowActivity game = shadowOf(controller.get());
        idleUntil(() -> game.peekNextStartedActivityForResult() != null);
        // peek leaves the started intent in place and get takes it off, so a second wait needs a
        // newly started screen.
        return game.getNextStartedActivityForResult().intent;
    }

    /** Android's part when a store's purchase screen closes: its result goes to the game's activity. */
    public void closeStoreScreen() throws InterruptedException {
        Intent screen = awaitStoreScreen();
        // The screen's own intent comes back as the result data, so whatever extras the game put
        // in the request return with RESULT_OK.
        shadowOf(controller.get()).receiveResult(screen, Activity.RESULT_OK, screen);
    }

    /** Runs the main looper until the condition holds, as the Android main thread would. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with 25 ms sleeps allow about five seconds before the test fails. The looper
        // is idled before each check so that posted work runs before the condition is read.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The first message for the named Unity callback, waiting for it. */
    public JSONObject await(String callback) throws InterruptedException {
        idleUntil(() -> find(callback) != null);
        return find(callback);
    }

    private JSONObject find(String callback) {
        for (JSONObject message : messages) {
            if (callback.equals(message.optString("callback_function_name"))) {
                return message;
            }
        }
        return null;
    }

    /** Installs the SDK as Unity does and waits for the success message. */
    public void install(String environment) throws InterruptedException {
        // Clearing first keeps an OnSdkInstallSuccess left over from an earlier install from
        // satisfying this wait.
        messages.clear();
        CGSdkWrapper.install(environment);
        await("OnSdkInstallSuccess");
    }
}
