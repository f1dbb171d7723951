/*
 * Checks that saving `useOpenAd(true, ...)` and then `useOpenAd(false, ...)` leaves the app-open
 * ad neither loaded nor shown.
 */
package com.caltanix.sdk.advertising;

import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingDuty.OpenAd;
import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingType.AdmobAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caltanix.sdk.advertising.admob.CGAdmobHelper;
import com.melsalia.puzzlehero.UnityHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/**
 * After useOpenAd(false, ...), a process start shows no app-open ad. The app-open function starts with the process's first app-open call, so in this process,
 * whose choice is saved before that call, the call stands for the next process start.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAdSwitchedOffTest {

    @Test
    public void theSavedChoiceDecidesAtProcessStart() throws Exception {
        String unit = "ca-app-pub-1001/app-open";
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT);
        try {
            AdDelegateRecorder ads = new AdDelegateRecorder();
            ads.install();
            CGAdmobHelper.getInstance().useOpenAd(true, unit);
            CGAdmobHelper.getInstance().useOpenAd(false, unit);

            assertFalse(CGAdvertising.getInstance().isAdLoaded(OpenAd, AdmobAd, unit));
            // Sleeps and idles once so that any load in progress has time to report before the
            // call list is checked.
            Thread.sleep(200);
            UnityHost.idleUntil(() -> true);
            // The record was cleared after install, so the only expected entry is a second AdMob
            // init from the start of the open function.
            assertEquals("only the open function's own start", Arrays.asList("inited:AdmobAd"), ads.calls);
        } finally {
            backend.stop();
        }
    }
}
