/*
 * Checks that CGMarketing passes every SDK event on to the marketing helper the probe config
 * names, CGProbeHelper. Each CGSdkWrapper call, and a pause and resume of the host activity, must
 * appear in CGProbeHelper.calls in the order it was made. The comparison relies on the helper
 * clearing its list in initialize during install, so only events from this test remain.
 */
package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;

import com.caltanix.sdk.marketing.probe.CGProbeHelper;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.melsalia.puzzlehero.UnityHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGMarketingTest {

    @Test
    public void everyCallbackReachesTheHelpersTheConfigNames() throws Exception {
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT, "backend/probe-config.json");
        try {
            UnityHost unity = new UnityHost();
            unity.install("sandbox");
            CGSdkWrapper.logNewUser("fp-m");
            CGSdkWrapper.logUserLogin("fp-m");
            // Only the uid reaches the recorded entry, so the other profile fields and the final
            // flag go unchecked here.
            CGSdkWrapper.logUserInfoUpdate("fp-m", "Ann", "ann@example.com", "s-1", "{}", false);
            CGSdkWrapper.traceData("stage_clear", "{}", 4);
            CGSdkWrapper.startGameServer();
            CGSdkWrapper.endGameServer();
            // pause and resume come from the activity lifecycle, not from a wrapper call, and must
            // land between sessionEnd and logout.
            unity.controller.pause().resume();
            CGSdkWrapper.logUserLogout();
            assertEquals(Arrays.asList("newUser:fp-m", "login:fp-m", "infoUpdate:fp-m", "trace:stage_clear:4",
                    "sessionStart", "sessionEnd", "pause", "resume", "logout"), CGProbeHelper.calls);
        } finally {
            backend.stop();
        }
    }
}
