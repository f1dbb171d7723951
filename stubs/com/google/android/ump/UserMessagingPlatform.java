/*
 * Stand-in for the User Messaging Platform (the consent service can't be had here). The consent
 * form loads when the device is online; shown, the player answers it and it is dismissed, and the
 * consent is stored on the device.
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import consent.DeviceConsent;

public class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        // A new object on each call, whose status stays UNKNOWN until its own update answers; the
        // platform itself hands out one shared instance.
        return new ConsentInformation(context);
    }

    public static void loadConsentForm(final Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (!DeviceConsent.online(context)) {
                failure.onConsentFormLoadFailure(new FormError(2, "No network: the form could not be fetched"));
                return;
            }
            success.onConsentFormLoadSuccess((activity, dismissed) -> main.post(() -> {
                DeviceConsent.store(context, "ump", "obtained");
                dismissed.onConsentFormDismissed(null);
            }));
        });
    }
}
