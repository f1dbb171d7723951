/*
 * Stand-in for the Google consent library's ConsentInformation (the consent service can't be had
 * here), one per app process, answering on the main looper from consent.DeviceConsent: the status
 * stored on the device, or UNKNOWN. The request location is the device's region, or the EEA when
 * that debug geography is set once a test device is added (this device stands for the test
 * devices added).
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import consent.DeviceConsent;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final Context context;
    private boolean testDevice;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ConsentInformation(context.getApplicationContext());
        }
        return instance;
    }

    public void addTestDevice(String deviceId) {
        testDevice = true;
    }

    public void setDebugGeography(DebugGeography geography) {
        debugGeography = geography;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        if (testDevice && debugGeography != DebugGeography.DEBUG_GEOGRAPHY_DISABLED) {
            return debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
        }
        return DeviceConsent.inEea(context);
    }

    public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!DeviceConsent.online(context)) {
                listener.onFailedToUpdateConsentInfo("No network");
                return;
            }
            for (String id : publisherIds) {
                if (id == null || !id.startsWith("pub-")) {
                    listener.onFailedToUpdateConsentInfo("Invalid publisher id: " + id);
                    return;
                }
            }
            String stored = DeviceConsent.status(context, "consent-library");
            listener.onConsentInfoUpdated(stored == null ? ConsentStatus.UNKNOWN : ConsentStatus.valueOf(stored));
        });
    }

    void store(ConsentStatus status) {
        DeviceConsent.store(context, "consent-library", status.name());
    }
}
