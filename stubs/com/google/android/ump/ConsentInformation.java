/*
 * Stand-in for the User Messaging Platform's ConsentInformation (the consent service can't be had
 * here), answering on the main looper from consent.DeviceConsent. Consent is required in the EEA
 * until the player has answered the form; elsewhere it is not required.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import consent.DeviceConsent;

public class ConsentInformation {
    private final Context context;
    private int consentStatus = ConsentStatus.UNKNOWN;

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation(Context context) {
        this.context = context;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!DeviceConsent.online(context)) {
                failure.onConsentInfoUpdateFailure(new FormError(2, "No network"));
                return;
            }
            // The activity and request parameters are ignored; only the stored answer and the
            // device's region decide the status.
            consentStatus = "obtained".equals(DeviceConsent.status(context, "ump")) ? ConsentStatus.OBTAINED
                    : DeviceConsent.inEea(context) ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
            success.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return consentStatus == ConsentStatus.REQUIRED;
    }
}
