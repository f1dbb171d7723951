/*
 * Checks that CGSupport.openSupportMethod picks the support provider by its name. After install,
 * an unknown provider name starts no activity, while "helpshift" with "showConversation" starts
 * Helpshift's ConversationActivity from the game activity.
 */
package com.caltanix.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.helpshift.support.ConversationActivity;
import com.melsalia.puzzlehero.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGSupportTest {

    @Test
    public void theHelpChatOpensByItsName() throws Exception {
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT);
        try {
            UnityHost unity = new UnityHost();
            unity.install("sandbox");
            ShadowActivity game = shadowOf(unity.controller.get());
            CGSupport.openSupportMethod("helpdesk", "showConversation");
            // getNextStartedActivity removes the intent it returns, so the next check sees only
            // the launch made by the second call.
            assertNull(game.getNextStartedActivity());
            CGSupport.openSupportMethod("helpshift", "showConversation");
            assertEquals(ConversationActivity.class.getName(), game.getNextStartedActivity().getComponent().getClassName());
        } finally {
            backend.stop();
        }
    }
}
