/*
 * Checks that a dynamic link which started the game is kept by CGDynamiclinkHelper until the game
 * sets its delegate, and is then delivered. The test installs the SDK from a VIEW intent and
 * cycles the activity through its lifecycle. It lets queued work finish and only then sets a
 * LinkDelegate, so the payload can arrive only from state the helper kept.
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

/** The app started from a link before the game set its delegate (one process). */
@RunWith(RobolectricTestRunner.class)
public class DynamicLinkAtStartTest {

    @Test
    public void thePayloadIsKeptUntilTheGameSetsItsDelegate() throws Exception {
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT);
        try {
            // The inner URL is encoded so that its own query survives as the single value of the
            // outer link parameter. Its payload parameter carries the JSON text asserted below.
            String link = backend.getBaseUrl() + "/link/?link=" + Uri.encode(backend.getBaseUrl() + "/game/?payload=%7B%22level%22%3A9%7D");
            UnityHost unity = new UnityHost(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            unity.install("sandbox");
            unity.controller.pause().stop().restart().start().resume();
            // Sleeping and then idling let the SDK finish handling the link while no delegate is
            // set yet.
            Thread.sleep(200);
            UnityHost.idleUntil(() -> true);

            LinkDelegate links = new LinkDelegate();
            CGDynamiclinkHelper.getInstance().setDelegate(links);
            assertEquals("{\"level\":9}", links.await("payload"));
        } finally {
            backend.stop();
        }
    }
}
