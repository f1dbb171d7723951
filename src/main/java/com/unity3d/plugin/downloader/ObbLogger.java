/*
 * Gates debug and info output on one shared static flag that starts false, so nothing is logged
 * until other code sets enabled.
 */
package com.unity3d.plugin.downloader;

import android.util.Log;

/**
 * The expansion-file plug-in's log, written only while enabled (manifest meta-data
 * OBB_ENABLE_DEBUG "true").
 */
public class ObbLogger {

    /**
     * Public and mutable; read on every call, so a change takes effect at once.
     */
    public static boolean enabled = false;

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
}
