/*
 * Checks that saving `useOpenAd(true, unit)` makes the app-open ad load, open and close without
 * the test calling `loadAd` or `showAd`.
 */
package com.caltanix.sdk.advertising;

import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingDuty.OpenAd;
import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingType.AdmobAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caltanix.sdk.advertising.admob.CGAdmobHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

/**
 * The app-open choice saved with useOpenAd(true, ...) loads and shows the ad when the process starts. The app-open function starts with the process's first app-open call, so in this process,
 * whose choice is saved before that call, the call stands for the next process start.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAdAtProcessStartTest {

    @Test
    public void theSavedChoiceDecidesAtProcessStart() throws Exception {
        String unit = "ca-app-pub-1001/app-open";
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT);
        try {
            AdDelegateRecorder ads = new AdDelegateRecorder();
            ads.install();
            CGAdmobHelper.getInstance().useOpenAd(true, unit);

            // Straight after the choice is saved, the ad is not loaded yet, and the load happens
            // asynchronously.
            assertFalse(CGAdvertising.getInstance().isAdLoaded(OpenAd, AdmobAd, unit));
            List<String> calls = ads.await("closed:OpenAd:" + unit);
            // Only the last three calls are compared, so any calls recorded earlier do not affect
            // the check.
            assertEquals(Arrays.asList("loaded:OpenAd:" + unit, "opened:OpenAd:" + unit, "closed:OpenAd:" + unit),
                    calls.subList(calls.size() - 3, calls.size()));
        } finally {
            backend.stop();
        }
    }
}
