/* Stand-in for Google Mobile Ads' OnInitializationCompleteListener (the ad service can't be had here); see com.google.android.gms.ads.FullScreenAdStandIn. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
