/* Stand-in for Google Mobile Ads' InitializationStatus (the ad service can't be had here): the service is ready. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
