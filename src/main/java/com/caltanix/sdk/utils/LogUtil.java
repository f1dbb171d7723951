/*
 * Routes SDK log lines to android.util.Log by type and pretty-prints JSON for them; structured
 * entries are printed by LogParams.print.
 */
package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.LogParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the SDK's logs to android.util.Log.
 */
public class LogUtil {

    public enum LogType {d, e}

    public static void terminal(LogType type, Throwable throwable, String tag, String msg) {
        if (type == LogType.e) {
            Log.e(tag, msg, throwable);
        } else {
            // Every type other than e, now only d, goes to the debug level.
            Log.d(tag, msg, throwable);
        }
    }

    public static void terminal(LogParams params) {
        params.print();
    }

    /**
     * The prefix followed by the JSON text indented for reading; text that is not JSON is kept
     * as it is.
     */
    public static String getJsonFormate(String json, String prefix) {
        String formatted = json;
        try {
            // A null json is checked as "", falls through unchanged, and is joined with the prefix
            // as "null".
            String trimmed = json == null ? "" : json.trim();
            if (trimmed.startsWith("{")) {
                formatted = new JSONObject(trimmed).toString(2);
            } else if (trimmed.startsWith("[")) {
                formatted = new JSONArray(trimmed).toString(2);
            }
        } catch (JSONException e) {
            // Text that starts like JSON but doesn't parse, e.g. "{bad", is returned as it was
            // instead of failing.
            formatted = json;
        }
        return prefix + formatted;
    }
}
