/*
 * Gives the game one static call that starts its tools from its activity; it only passes the
 * activity to the crash handler.
 */
package com.funplus.eztools;

import android.app.Activity;

import com.beldelin.tools.crashhandler.CrashHandler;

/**
 * The game's tools, started once from its activity: the crash handler.
 */
public class EZTools {

    public static void Init(Activity activity) {
        CrashHandler.init(activity);
    }
}
