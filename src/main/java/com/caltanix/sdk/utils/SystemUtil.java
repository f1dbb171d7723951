/*
 * Checks connectivity, installed packages and app timing; the first two go through
 * ContextUtils.getActiveContext, so the SDK context must be set before they are called.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.SystemClock;

/**
 * Facts about the system the game runs on.
 */
public class SystemUtil {

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) ContextUtils.getActiveContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null with no active network, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstall(String packageName) {
        try {
            // Any package the lookup can't find reads as not installed, including one hidden by
            // Android's package visibility rules.
            ContextUtils.getActiveContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package lookup fails.
            return 0;
        }
    }

    /**
     * How long this process has run, in milliseconds.
     */
    public static long getAppLiveTime() {
        // Both values come from the uptime clock, which stops during deep sleep, so time asleep is
        // not counted; e.g. uptime 50000 and start 20000 give 30000.
        return SystemClock.uptimeMillis() - Process.getStartUptimeMillis();
    }
}
