/* Stand-in for the Google consent library's ConsentStatus (the consent service can't be had here). */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
