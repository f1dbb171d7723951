/* Stand-in for Google Mobile Ads' RewardedAd (the ad service can't be had here); see FullScreenAdStandIn. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import org.json.JSONObject;

public class RewardedAd extends FullScreenAdStandIn {
    private RewardedAd(JSONObject unit) {
        super(unit);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        load(adUnitId, "rewarded", callback, RewardedAd::new);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, listener);
    }
}
