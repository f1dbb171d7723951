/* Stand-in for the Google consent library's ConsentInfoUpdateListener (the consent service can't be had here). */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
