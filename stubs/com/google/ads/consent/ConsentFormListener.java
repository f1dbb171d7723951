/* Stand-in for the Google consent library's ConsentFormListener (the consent service can't be had here). */
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() { }

    public void onConsentFormOpened() { }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) { }

    public void onConsentFormError(String reason) { }
}
