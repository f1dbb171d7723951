/*
 * Only initialize must be written; onUserLogin defaults to doing nothing. helperInitialized starts
 * false for subclasses to set.
 */
package com.caltanix.sdk.caffeine;

import org.json.JSONObject;

/**
 * One push service's helper (FCM). CGCaffeine loads it from the caffeine config's adapters
 * through its static getInstance(), initializes it with its section and tells it of logins.
 */
public abstract class BaseCaffeineHelper {

    protected boolean helperInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public void onUserLogin(String uid) { }
}
