/*
 * Stand-in for the Google Play licensing service's interface (an AIDL interface of the Play Store
 * app, which this machine does not have). Only the in-process binder of LicensingService is
 * served.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ILicensingService extends IInterface {

    void checkLicense(long nonce, String packageName, ILicenseResultListener listener);

    abstract class Stub extends Binder implements ILicensingService {
        private static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILicensingService asInterface(IBinder binder) {
            return binder == null ? null : (ILicensingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
