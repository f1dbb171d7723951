/*
 * Each method takes the ad unit id, so one instance can serve several units of its format.
 */
package com.caltanix.sdk.advertising;

/**
 * One ad format of one ad network (reward, interstitial or app-open ads of AdMob, say). Each
 * implementation has a static getInstance(), through which CGAdvertising finds it by name.
 */
public interface AdFunction {

    void loadAd(String adUnitId);

    void showAd(String adUnitId);

    boolean isAdLoaded(String adUnitId);
}
