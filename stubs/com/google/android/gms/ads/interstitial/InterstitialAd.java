/* Stand-in for Google Mobile Ads' InterstitialAd (the ad service can't be had here); see FullScreenAdStandIn. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;

import org.json.JSONObject;

public class InterstitialAd extends FullScreenAdStandIn {
    private InterstitialAd(JSONObject unit) {
        super(unit);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        load(adUnitId, "interstitial", callback, InterstitialAd::new);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
