/*
 * Installs itself once as the process's default uncaught-exception handler and keeps whichever
 * handler was there before. On an uncaught throwable it saves the thread name, device and Android
 * release with the stack trace through Helper, then shows the tip. After a two-second pause it
 * calls the earlier handler.
 */
package com.beldelin.tools.crashhandler;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * Catches an exception no code caught: saves the report to crash.txt, shows the tip, and then
 * hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final long TIP_MILLIS = 2000;

    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    public static void init(Context context) {
        // Stores the application context rather than the caller's, and refreshes it on every call
        // even when the handler is already installed.
        Helper.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check stops a repeated init from wrapping the handler around itself,
        // which would save and show each crash twice.
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        HashMap<String, String> extra = new HashMap<>();
        extra.put("thread", thread.getName());
        extra.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        extra.put("android", Build.VERSION.RELEASE);
        Helper.SaveCrashInfo(throwable.getClass().getName(), extra, Helper.GetStacktrace(throwable));
        Helper.ShowCrashTips();
        try {
            // Gives the tip time to show before the process ends.
            Thread.sleep(TIP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // When no handler was installed before, nothing follows the pause.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
