/*
 * Runs with a German locale so that consent is required. It checks that the consent forms fail
 * with 3008 while the network is gone and show once it is back, and that a given answer stops the
 * next question from asking again. `DeviceNetwork` swaps the active network through Robolectric's
 * `ConnectivityManager` shadow.
 */
package com.caltanix.sdk.advertising;

import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingType.AdmobAd;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caltanix.sdk.advertising.admob.CGAdmobHelper;
import com.melsalia.puzzlehero.UnityHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendStandIn;

/** On a device in Germany: consent is asked, the forms show, fail offline, and the answer is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ConsentInTheEeaTest {

    private final AdDelegateRecorder ads = new AdDelegateRecorder();
    private BackendStandIn backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theFormsShowOnlineAndTheAnswerIsKept() throws Exception {
        // The backend is created inside the test, and `tearDown` stops it.
        backend = new BackendStandIn(BackendStandIn.PORT);
        UnityHost unity = ads.install();
        CGAdvertising advertising = CGAdvertising.getInstance();

        advertising.isShowGDPR(AdmobAd);
        ads.await("shouldShow:true:-");

        DeviceNetwork network = new DeviceNetwork(unity);
        // Passing null removes the active network, so both the dialog request and the helper's
        // consent call fail with 3008.
        network.set(null);
        advertising.showGDPRDialog(AdmobAd);
        ads.await("dialogFail:3008");
        CGAdmobHelper.getInstance().showUMPConsentDialog();
        assertEquals(Arrays.asList("shouldShow:true:-", "dialogFail:3008", "dialogFail:3008"), ads.await("dialogFail:3008"));

        network.restore();
        ads.calls.clear();
        advertising.showGDPRDialog(AdmobAd);
        ads.await("dialogShown");
        advertising.isShowGDPR(AdmobAd);
        // Once the form has been answered, the question answers false with 3010.
        ads.await("shouldShow:false:3010");

        ads.calls.clear();
        CGAdmobHelper.getInstance().showUMPConsentDialog();
        // The helper's consent call both asks, getting true, and shows the form.
        assertEquals(Arrays.asList("shouldShow:true:-", "dialogShown"), ads.await("dialogShown"));
    }

    /** The device's network, taken away and given back. */
    private static class DeviceNetwork {
        /**
         * `online` holds the network info found at construction, so `restore` can put it back
         * after `set(null)`.
         */
        private final ConnectivityManager manager;
        private final NetworkInfo online;

        DeviceNetwork(UnityHost unity) {
            manager = (ConnectivityManager) unity.controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            online = manager.getActiveNetworkInfo();
        }

        void set(NetworkInfo info) {
            shadowOf(manager).setActiveNetworkInfo(info);
        }

        void restore() {
            set(online);
        }
    }
}
