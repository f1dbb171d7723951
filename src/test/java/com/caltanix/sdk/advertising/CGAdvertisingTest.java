/*
 * Tests that load and show AdMob rewarded, interstitial and app-open ads through `CGAdvertising`,
 * with `BackendStandIn` answering the network and `AdDelegateRecorder` logging the callbacks. Each
 * test starts the backend, installs the game with the recorder as delegate and logs a user in;
 * `tearDown` logs out and stops the backend. Most tests go through `loadAndShow`, which checks the
 * loaded flag before and after showing.
 */
package com.caltanix.sdk.advertising;

import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingDuty.InterstitialAd;
import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingDuty.OpenAd;
import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingDuty.RewardAd;
import static com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingType.AdmobAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltanix.sdk.advertising.admob.CGAdmobHelper;
import com.caltanix.sdk.advertising.admob.adapter.TTAdManagerHolder;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.melsalia.puzzlehero.UnityHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGAdvertisingTest {

    /**
     * The unit ids the tests load; `REWARDED` also serves as the wrong kind of id when an
     * interstitial is loaded.
     */
    private static final String REWARDED = "ca-app-pub-1001/rewarded";
    private static final String INTERSTITIAL = "ca-app-pub-1001/interstitial";
    private static final String APP_OPEN = "ca-app-pub-1001/app-open";

    private BackendStandIn backend;
    private UnityHost unity;
    private final AdDelegateRecorder ads = new AdDelegateRecorder();
    private final CGAdvertising advertising = CGAdvertising.getInstance();

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(BackendStandIn.PORT);
        unity = ads.install();
        CGSdkWrapper.logUserLogin("fp-ads");
    }

    @After
    public void tearDown() {
        CGSdkWrapper.logUserLogout();
        backend.stop();
    }

    /**
     * Waits for the loaded callback, shows the ad, waits for it to close, and then checks that the
     * shown ad no longer counts as loaded. It returns the recorder's whole call list.
     */
    private List<String> loadAndShow(CGAdvertising.CGAdvertisingDuty duty, String unit) throws Exception {
        advertising.loadAd(duty, AdmobAd, unit);
        ads.await("loaded:" + duty + ":" + unit);
        assertTrue(advertising.isAdLoaded(duty, AdmobAd, unit));
        advertising.showAd(duty, AdmobAd, unit);
        List<String> calls = ads.await("closed:" + duty + ":" + unit);
        assertFalse(advertising.isAdLoaded(duty, AdmobAd, unit));
        return calls;
    }

    @Test
    public void theAdServiceIsReadyOnceInitialised() {
        assertTrue(advertising.isModuleInstalled(AdmobAd));
        assertFalse(advertising.isModuleInstalled(CGAdvertising.CGAdvertisingType.MopubAd));
    }

    @Test
    public void aRewardAdLoadsShowsAndRewards() throws Exception {
        // A rewarded ad yields exactly four calls in this order, with the reward of 50 coins
        // coming before the close.
        assertEquals(Arrays.asList("loaded:RewardAd:" + REWARDED, "opened:RewardAd:" + REWARDED,
                "rewarded:coins:50:" + REWARDED, "closed:RewardAd:" + REWARDED), loadAndShow(RewardAd, REWARDED));

        // The reward-specific methods repeat the flow and produce the same callback strings as the
        // generic ones.
        ads.calls.clear();
        advertising.loadRewardAd(AdmobAd, REWARDED);
        ads.await("loaded:RewardAd:" + REWARDED);
        assertTrue(advertising.isRewardAdLoaded(AdmobAd, REWARDED));
        advertising.showRewardAd(AdmobAd, REWARDED);
        assertTrue(ads.await("closed:RewardAd:" + REWARDED).contains("rewarded:coins:50:" + REWARDED));
    }

    @Test
    public void interstitialAndAppOpenAdsLoadAndShow() throws Exception {
        assertEquals(Arrays.asList("loaded:InterstitialAd:" + INTERSTITIAL, "opened:InterstitialAd:" + INTERSTITIAL,
                "closed:InterstitialAd:" + INTERSTITIAL), loadAndShow(InterstitialAd, INTERSTITIAL));
        ads.calls.clear();
        assertTrue(loadAndShow(OpenAd, APP_OPEN).containsAll(Arrays.asList("opened:OpenAd:" + APP_OPEN, "closed:OpenAd:" + APP_OPEN)));

        // Another screen came and went over the game: the next app-open ad shows over the game.
        unity.controller.pause();
        // A second activity is fully created, then finished and paused, before the game resumes;
        // this is the "came and went" case.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        other.get().finish();
        other.pause();
        unity.controller.resume();
        ads.calls.clear();
        loadAndShow(OpenAd, APP_OPEN);
    }

    @Test
    public void adsFailWithoutAnIdAnUnknownIdOrALoadedAd() throws Exception {
        // An empty id fails with 3002, a rewarded unit loaded as an interstitial fails with 3006,
        // and showing an ad that was never loaded fails with 3007.
        advertising.loadAd(RewardAd, AdmobAd, "");
        ads.await("failedToLoad:RewardAd::3002");
        advertising.loadAd(InterstitialAd, AdmobAd, REWARDED);
        ads.await("failedToLoad:InterstitialAd:" + REWARDED + ":3006");
        advertising.showAd(InterstitialAd, AdmobAd, INTERSTITIAL);
        ads.await("failedToShow:InterstitialAd:" + INTERSTITIAL + ":3007");
    }

    @Test
    public void paidImpressionsReachBiWhenTheConfigSaysSo() throws Exception {
        loadAndShow(InterstitialAd, INTERSTITIAL);
        // Waits for the revenue event, then copies the backend's list before iterating it, since
        // events may still be arriving.
        UnityHost.idleUntil(() -> backend.biEvents.toString().contains("ad_revdata"));
        for (JSONObject event : new ArrayList<>(backend.biEvents)) {
            if (event.getString("event").equals("ad_revdata")) {
                JSONObject revenue = event.getJSONObject("properties");
                assertEquals("Interstitial Video", revenue.getString("AdUnit_format"));
                assertEquals(0.012, revenue.getDouble("publisher_revenue"), 1e-6);
                assertEquals("USD", revenue.getString("currency"));
            }
        }
    }

    @Test
    public void pangleStartsOnceFromItsSection() {
        assertNotNull(TTAdManagerHolder.get());
    }

    @Test
    public void consentIsAskedOnlyInTheEeaOrWhenForced() throws Exception {
        // Outside the EEA the answer is false with 3010, and the helper's own consent call records
        // the same answer a second time.
        advertising.isShowGDPR(AdmobAd);
        ads.await("shouldShow:false:3010");
        CGAdmobHelper.getInstance().showUMPConsentDialog();
        assertEquals(Arrays.asList("shouldShow:false:3010", "shouldShow:false:3010"), ads.await("shouldShow:false:3010"));

        ads.calls.clear();
        // After these test parameters are added, the same question answers true with no error.
        CGAdmobHelper.getInstance().addPACTestParams("33BE2250B43518CCDA7DE426D04EE231");
        advertising.isShowGDPR(AdmobAd);
        ads.await("shouldShow:true:-");
    }
}
