/*
 * Stand-in for the Google Mobile Ads service behind its full-screen ads (the service can't be had
 * here). It serves the ad units of ad-units.json beside this file, each of one format, with the
 * value an impression earns and, for a rewarded unit, its reward. A load answers on the main
 * looper: loaded for a known unit of that format, else failed (no fill). A loaded ad shows once,
 * over a running activity (none, or a finishing one, fails the show): shown, its paid event, the
 * reward of a rewarded ad, then dismissed.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FullScreenAdStandIn {
    private static JSONArray units;
    private final JSONObject unit;
    private OnPaidEventListener paidListener;
    private FullScreenContentCallback contentCallback;
    private boolean shown;

    protected FullScreenAdStandIn(JSONObject unit) {
        this.unit = unit;
    }

    private static synchronized JSONObject find(String adUnitId, String format) {
        try {
            if (units == null) {
                InputStream in = FullScreenAdStandIn.class.getResourceAsStream("ad-units.json");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                units = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
            for (int i = 0; i < units.length(); i++) {
                JSONObject unit = units.getJSONObject(i);
                if (unit.getString("adUnitId").equals(adUnitId) && unit.getString("format").equals(format)) {
                    return unit;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected static <AdT> void load(String adUnitId, String format, final AdLoadCallback<AdT> callback, final Function<JSONObject, AdT> ad) {
        final JSONObject unit = find(adUnitId, format);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (unit == null) {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill: no " + format + " ad unit " + adUnitId));
            } else {
                callback.onAdLoaded(ad.apply(unit));
            }
        });
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    /** Shows the ad over the activity; reward is a rewarded ad's listener, else null. */
    protected void present(final Activity activity, final OnUserEarnedRewardListener reward) {
        final boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = contentCallback != null ? contentCallback : new FullScreenContentCallback() { };
            if (again) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
                return;
            }
            if (activity == null || activity.isFinishing()) {
                callback.onAdFailedToShowFullScreenContent(new AdError(2, "No running activity to show the ad over."));
                return;
            }
            callback.onAdShowedFullScreenContent();
            if (paidListener != null) {
                paidListener.onPaidEvent(new AdValue(1, unit.optString("currency"), unit.optLong("valueMicros")));
            }
            if (reward != null) {
                reward.onUserEarnedReward(new RewardItem() {
                    @Override
                    public int getAmount() {
                        return unit.optInt("rewardAmount");
                    }

                    @Override
                    public String getType() {
                        return unit.optString("rewardType");
                    }
                });
            }
            // Dismissal follows at once, in the same main-looper step as the show, whereas Google
            // Mobile Ads reports it only when the user closes the ad.
            callback.onAdDismissedFullScreenContent();
        });
    }
}
