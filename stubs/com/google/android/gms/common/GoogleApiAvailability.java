/*
 * Stand-in for Play services' GoogleApiAvailability. The device's Play services can't be had
 * here (the real check wants Google's signed package installed), so it answers that they are
 * present and up to date.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** 0: present and up to date. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /**
     * Always false here; Play services answers true for errors the user can fix, such as a missing
     * or outdated install.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new Dialog(activity);
    }

    public void showErrorNotification(Context context, int errorCode) { }
}
