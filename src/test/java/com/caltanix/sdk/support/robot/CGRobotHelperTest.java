/*
 * Checks CGRobotHelper's bot state and the link it opens. The state reads -1 before the SDK is
 * installed, 0 after install, and 1 once the package the bot looks for is registered.
 * openFbMessengerApp then starts an activity for an m.me page. The ref parameter of that page is
 * Base64-encoded JSON carrying the logged-in uid, the nickname, the app id and the product type.
 */
package com.caltanix.sdk.support.robot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.melsalia.puzzlehero.UnityHost;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGRobotHelperTest {

    @Test
    public void theMessengerBotOpensWithThePlayersDataOnceMessengerIsThere() throws Exception {
        CGRobotHelper robot = CGRobotHelper.getInstance();
        // The state is read before any install, so this checks its starting value.
        assertEquals(-1, robot.getMessengerBotState());
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT);
        try {
            UnityHost unity = new UnityHost();
            unity.install("sandbox");
            assertEquals(0, robot.getMessengerBotState());

            PackageInfo messenger = new PackageInfo();
            messenger.packageName = "com.facebook.orca";
            // Registering a bare PackageInfo with Robolectric's package manager is enough to
            // change the state.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
            assertEquals(1, robot.getMessengerBotState());

            CGSdkWrapper.logUserLogin("fp-help");
            robot.openFbMessengerApp("Ann", 2);
            Uri page = shadowOf(unity.controller.get()).getNextStartedActivity().getData();
            assertEquals("m.me", page.getHost());
            assertEquals("/puzzlehero", page.getPath());
            // ref is decoded with Base64.DEFAULT and parsed as UTF-8 JSON; uid must be the fpid
            // passed to logUserLogin above.
            JSONObject ref = new JSONObject(new String(Base64.decode(page.getQueryParameter("ref"), Base64.DEFAULT), StandardCharsets.UTF_8));
            assertEquals("fp-help", ref.getString("uid"));
            assertEquals("Ann", ref.getString("nickname"));
            assertEquals(1001, ref.getInt("appid"));
            assertEquals(2, ref.getInt("product_type"));

            // The overload without a product type sends product_type 1, as the check below shows.
            robot.openFbMessengerApp("Ann");
            Intent again = shadowOf(unity.controller.get()).getNextStartedActivity();
            assertEquals(1, new JSONObject(new String(Base64.decode(again.getData().getQueryParameter("ref"), Base64.DEFAULT),
                    StandardCharsets.UTF_8)).getInt("product_type"));
        } finally {
            backend.stop();
        }
    }
}
