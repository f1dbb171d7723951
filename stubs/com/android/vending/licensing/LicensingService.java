/*
 * Stand-in for the Google Play Store's licensing service, which this machine does not have. It
 * always refuses: every check is answered NOT_LICENSED (1), with no signed data. The run binds
 * it as Android binds the Play Store's service when the game asks for a licence check.
 */
package com.android.vending.licensing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LicensingService extends Service {

    private static final int NOT_LICENSED = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return new ILicensingService.Stub() {
            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) {
                listener.verifyLicense(NOT_LICENSED, null, null);
            }
        };
    }
}
