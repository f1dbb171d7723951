/*
 * Writes each result at info level under one fixed tag as "tag|ok|msg".
 */
package com.caltanix.sdk.utils.VerificationTool;

import android.util.Log;

/**
 * Echoes every result the SDK hands to the game, for the QA verification tool that reads the
 * device log. ok is 1 for a success and 0 for a failure.
 */
public class VerificationUtils {

    public static final String TAG = "CGVerification";

    public static void FunctionSendToPc(String tag, String msg, int ok) {
        // e.g. tag "login", msg "done" and ok 1 log as "login|1|done".
        Log.i(TAG, String.format("%s|%d|%s", tag, ok, msg));
    }
}
