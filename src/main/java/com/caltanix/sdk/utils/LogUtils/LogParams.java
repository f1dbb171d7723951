/*
 * Base of the log entry beans: the builders fill these protected fields, and print joins those
 * that are set into one line and picks the Log level from logLevel.
 */
package com.caltanix.sdk.utils.LogUtils;

import android.util.Log;

/**
 * One structured log entry, printed to android.util.Log under its class tag.
 */
public class LogParams {

    protected String className;
    protected String module;
    protected CGLog.LogType logType;
    /**
     * Defaults to d, so an entry built without a level prints at debug.
     */
    protected CGLog.LogLevel logLevel = CGLog.LogLevel.d;
    protected String methodName;
    protected String eTag;
    protected String eventParams;
    protected String currentState;
    /**
     * Integer rather than int, so an unset code stays null and is left out of the line.
     */
    protected Integer errorCode;
    protected String logs;

    public void print() {
        StringBuilder text = new StringBuilder();
        // e.g. module "payment", type rum, method "buy", code 3 and logs "ok" print as
        // "[payment][rum] buy code=3 ok".
        text.append('[').append(module).append(']');
        if (logType != null) text.append('[').append(logType).append(']');
        if (methodName != null) text.append(' ').append(methodName);
        if (eTag != null) text.append(" eTag=").append(eTag);
        if (currentState != null) text.append(" state=").append(currentState);
        if (errorCode != null) text.append(" code=").append(errorCode);
        if (eventParams != null) text.append(" params=").append(eventParams);
        // logs is always appended, so an entry without it ends in "null".
        text.append(' ').append(logs);
        String tag = className == null ? "CGSdk" : className;
        if (logLevel == CGLog.LogLevel.e) {
            Log.e(tag, text.toString());
        } else if (logLevel == CGLog.LogLevel.m) {
            // Level m is written at info, apart from the debug output.
            Log.i(tag, text.toString());
        } else {
            Log.d(tag, text.toString());
        }
    }
}
