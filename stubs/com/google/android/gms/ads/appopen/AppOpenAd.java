/* Stand-in for Google Mobile Ads' AppOpenAd (the ad service can't be had here); see FullScreenAdStandIn. */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;

import org.json.JSONObject;

public class AppOpenAd extends FullScreenAdStandIn {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private AppOpenAd(JSONObject unit) {
        super(unit);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        load(adUnitId, "app_open", callback, AppOpenAd::new);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
