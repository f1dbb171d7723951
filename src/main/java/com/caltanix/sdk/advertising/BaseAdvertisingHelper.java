/*
 * Lifecycle and user hooks default to doing nothing, so a network overrides only those it needs.
 * The ad, delegate, consent and state methods must be implemented. The ad calls take the
 * AdFunction, leaving the helper to decide how each format is driven.
 */
package com.caltanix.sdk.advertising;

import android.content.Intent;

import org.json.JSONObject;

/**
 * One ad network's helper. CGAdvertising loads it from the advertising config's adapters through
 * its static getInstance(), initializes it with its section, hands it the lifecycle and user
 * events, and passes it each ad call with the ad format's AdFunction.
 */
public abstract class BaseAdvertisingHelper {

    /**
     * Starts false; subclasses can set it once initialize succeeds and return it from
     * isModuleInitialized.
     */
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public void onDestroy() { }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public void onUserLogin(String uid) { }

    public void onUserLogout() { }

    public void onPause() { }

    public void onResume() { }

    public abstract boolean isModuleInitialized();

    public abstract boolean isUserLoginRequired();

    public abstract void setDelegate(CGAdDelegate delegate);

    public abstract CGAdDelegate getDelegate();

    public abstract void loadAd(AdFunction function, String adUnitId);

    public abstract void showAd(AdFunction function, String adUnitId);

    public abstract boolean isAdLoaded(AdFunction function, String adUnitId);

    public abstract void showConsentDialog();

    public abstract void shouldShowConsentDialog();
}
