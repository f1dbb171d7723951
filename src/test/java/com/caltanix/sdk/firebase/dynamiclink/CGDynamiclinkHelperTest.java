/*
 * Tests dynamic links against `BackendStandIn`. Short links are built and resolved back to their
 * payload, and bad input gets error codes. A link shared to Messenger opens the game and reports
 * the payload and its sender to BI. `setUp` installs the game and sets `LinkDelegate` as delegate,
 * and each `links.await` returns the value of the named callback.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.melsalia.puzzlehero.MainActivity;
import com.melsalia.puzzlehero.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGDynamiclinkHelperTest {

    /**
     * The payload contains "+" and "%", which URL encoding changes, so the round trip covers them.
     */
    private static final String PAYLOAD = "{\"level\":3,\"gift\":\"gold+10%\"}";
    private BackendStandIn backend;
    private UnityHost unity;
    private final LinkDelegate links = new LinkDelegate();
    private final CGDynamiclinkHelper helper = CGDynamiclinkHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(BackendStandIn.PORT);
        unity = new UnityHost();
        unity.install("sandbox");
        helper.setDelegate(links);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void shortLinksAreBuiltAndGiveTheirPayloadBack() throws Exception {
        helper.buildShortDynamicLink(PAYLOAD);
        String shortLink = links.await("short");
        // A built short link sits under the backend's /link/ path.
        assertTrue(shortLink, shortLink.startsWith(backend.getBaseUrl() + "/link/"));
        helper.requestPayload(shortLink);
        assertEquals(PAYLOAD, links.await("payload"));

        // A long link whose inner link is URL-encoded can be shortened as well.
        helper.buildLink(backend.getBaseUrl() + "/link/?link=" + Uri.encode(backend.getBaseUrl() + "/game/?payload=7") + "&apn=com.melsalia.puzzlehero");
        assertTrue(links.await("short").startsWith(backend.getBaseUrl() + "/link/"));
        // Text that is not a link fails with 4002, and an unknown short code fails with 4003.
        helper.buildLink("not a link");
        assertEquals("4002", links.await("shortFail"));
        helper.requestPayload(backend.getBaseUrl() + "/link/unknown");
        assertEquals("4003", links.await("payloadFail"));
    }

    @Test
    public void aLinkSharedToMessengerOpensTheAppWithThePayloadAndTheSender() throws Exception {
        CGSdkWrapper.logUserLogin("fp-sender");
        // Without Messenger installed, sharing fails with 4001.
        helper.shareToMessenger(PAYLOAD);
        assertEquals("4001", links.await("messengerFail"));

        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        // Once the Messenger package is installed, sharing starts an activity for result from the
        // game.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
        helper.shareToMessenger(PAYLOAD);
        ShadowActivity game = shadowOf(unity.controller.get());
        UnityHost.idleUntil(() -> game.peekNextStartedActivityForResult() != null);
        Intent send = game.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.orca", send.getPackage());
        // Started in the game's task, so Messenger's result comes back to the game.
        assertEquals(0, send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sending back RESULT_OK with no data makes the delegate report "messengerUnknown".
        game.receiveResult(send, Activity.RESULT_OK, null);
        links.await("messengerUnknown");
        String shortLink = send.getStringExtra(Intent.EXTRA_TEXT);
        UnityHost.idleUntil(() -> backend.biEvents.toString().contains("share_shortlink"));

        // Logging out first means the link is opened by a new install without a user, and the BI
        // event must still name the sender.
        CGSdkWrapper.logUserLogout();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(shortLink))).setup();
        assertEquals(PAYLOAD, links.await("payload"));
        // The token is the last path segment of the short link.
        String code = shortLink.substring(shortLink.lastIndexOf('/') + 1);
        UnityHost.idleUntil(() -> backend.biEvents.toString().contains("installed_from_shortlink"));
        // Either key order is accepted, so the check does not depend on the order in which the
        // JSON was serialized.
        assertTrue(backend.biEvents.toString().contains("\"sender_id\":\"fp-sender\",\"token\":\"" + code + "\"")
                || backend.biEvents.toString().contains("\"token\":\"" + code + "\",\"sender_id\":\"fp-sender\""));
    }
}
