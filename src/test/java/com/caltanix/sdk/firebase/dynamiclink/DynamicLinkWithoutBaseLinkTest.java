/*
 * Checks that a link's payload still reaches the game when the backend serves a config whose link
 * section names no base link. Unlike the start-up case, the delegate is set before the activity is
 * cycled through pause, stop, restart, start and resume. The payload "7" of the nested game URL
 * must then arrive through the normal delivery path.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.melsalia.puzzlehero.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/** The app started from a link while the config's link section names no base link (one process). */
@RunWith(RobolectricTestRunner.class)
public class DynamicLinkWithoutBaseLinkTest {

    @Test
    public void theLinksPayloadStillReachesTheGame() throws Exception {
        // The second argument selects the config resource the backend serves for this test.
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT, "backend/no-baselink-config.json");
        try {
            String link = backend.getBaseUrl() + "/link/?link=" + Uri.encode(backend.getBaseUrl() + "/game/?payload=7");
            UnityHost unity = new UnityHost(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            unity.install("sandbox");
            LinkDelegate links = new LinkDelegate();
            CGDynamiclinkHelper.getInstance().setDelegate(links);
            unity.controller.pause().stop().restart().start().resume();
            assertEquals("7", links.await("payload"));
        } finally {
            backend.stop();
        }
    }
}
