/* Stand-in for Google Mobile Ads' LoadAdError (the ad service can't be had here). */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    LoadAdError(int code, String message) {
        super(code, message);
    }
}
