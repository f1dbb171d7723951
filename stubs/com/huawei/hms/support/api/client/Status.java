/*
 * Stand-in for Huawei HMS's Status (HMS can't be had here). Its resolution is the store's purchase screen: the
 * player pays there (or cancels, unless a test marked the purchase paid) and the screen returns
 * its result to the activity. Here the screen's intent already carries that result; the Android
 * host returns the intent to the activity as the screen's result.
 */
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status {
    private final Intent screen;

    public Status(Intent screen) {
        this.screen = screen;
    }

    public boolean hasResolution() {
        return screen != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(screen, requestCode);
    }
}
