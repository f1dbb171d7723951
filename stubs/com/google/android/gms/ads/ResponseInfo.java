/* Stand-in for Google Mobile Ads' ResponseInfo (the ad service can't be had here): the ad came from AdMob itself. */
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }
}
