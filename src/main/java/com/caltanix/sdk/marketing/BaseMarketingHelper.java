/*
 * The base class of the marketing helpers. Only initialize is abstract; every other callback is an
 * empty default, so a helper overrides just the events it needs.
 */
package com.caltanix.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;

import org.json.JSONObject;

/**
 * One marketing service's helper (survey, ...). CGMarketing loads it from the marketing config's
 * adapters through its static getInstance(), initializes it with its section and passes every
 * lifecycle, session, user and trace callback on to it.
 */
public abstract class BaseMarketingHelper {

    public abstract void initialize(JSONObject config) throws Exception;

    public void onTraceData(String eventName, JSONObject data, int status) { }

    public void onSessionStart() { }

    public void onSesseionEnd() { }

    public void onStart() { }

    public void onStop() { }

    public void onPause() { }

    public void onResume() { }

    public void onDestroy() { }

    public void onUserLogin(String userId) { }

    public void onUserInfoUpdate(UserInfo userInfo) { }

    public void onUserLogout() { }

    public void onNewUser(String userId) { }

    /**
     * An empty default like the others, so a helper that ignores referrers needs no code for them.
     */
    public void onInstallReferrerReceiver(Context context, Intent intent) { }

    public void netWorkConnection(boolean isConnection) { }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }
}
