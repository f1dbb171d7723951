/*
 * Stand-in for the Google consent library's ConsentForm (the consent service can't be had here).
 * It needs the app's privacy policy URL; it loads when the device is online; shown, the player
 * chooses personalised ads and the form closes, the choice stored on the device.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

import consent.DeviceConsent;

public class ConsentForm {
    private final Context context;
    private ConsentFormListener listener = new ConsentFormListener() { };
    private boolean loaded;

    private ConsentForm(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final ConsentForm form;

        public Builder(Context context, URL privacyPolicyUrl) {
            if (privacyPolicyUrl == null) {
                throw new IllegalArgumentException("Must provide valid app privacy policy url to create a ConsentForm");
            }
            form = new ConsentForm(context);
        }

        public Builder withListener(ConsentFormListener listener) {
            form.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return form;
        }
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = DeviceConsent.online(context);
            if (loaded) {
                listener.onConsentFormLoaded();
            } else {
                listener.onConsentFormError("No network: the form could not be loaded");
            }
        });
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!loaded) {
                listener.onConsentFormError("Consent form is not ready to be displayed.");
                return;
            }
            listener.onConsentFormOpened();
            ConsentInformation.getInstance(context).store(ConsentStatus.PERSONALIZED);
            listener.onConsentFormClosed(ConsentStatus.PERSONALIZED, false);
        });
    }
}
