/*
 * Gives every lifecycle and user hook an empty body, so a subclass overrides only the events it
 * needs and must implement only initialize.
 */
package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;

import org.json.JSONObject;

/**
 * One SDK module (account, payment, advertising, ...). CGSdk creates it through its static
 * getInstance(), initializes it with its section of the app config and then hands it the
 * lifecycle and user events.
 */
public abstract class BaseModule {

    /**
     * Left for subclasses to manage; nothing here reads it or sets it to true.
     */
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public void onStart() { }

    public void onStop() { }

    public void onPause() { }

    public void onResume() { }

    public void onDestroy() { }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public void onUserLogin(String uid) { }

    public void onNewUser(String uid) { }

    public void onUserLogout() { }

    public void onUserInfoUpdate(UserInfo userInfo) { }

    public void onTraceData(String event, JSONObject data, int status) { }

    public void onSessionStart() { }

    public void onSesseionEnd() { }

    public void onInstallReferrerReceiver(Context context, Intent intent) { }

    public void netWorkConnection(boolean isConnected) { }

    /**
     * Defaults to false; a module overrides this to report that it needs a logged-in user.
     */
    public boolean isUserLoginRequired() {
        return false;
    }
}
