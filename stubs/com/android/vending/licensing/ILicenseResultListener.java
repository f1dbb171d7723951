/*
 * Stand-in for the Google Play licensing service's result callback (an AIDL interface of the
 * Play Store app, which this machine does not have).
 */
package com.android.vending.licensing;

public interface ILicenseResultListener {
    void verifyLicense(int responseCode, String signedData, String signature);
}
