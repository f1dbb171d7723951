/*
 * Stand-in for Firebase Crashlytics, whose service can't be reached here: a recorded exception
 * is written, with its whole cause chain, to the device log under the tag FirebaseCrashlytics.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "non-fatal exception recorded", throwable);
    }
}
