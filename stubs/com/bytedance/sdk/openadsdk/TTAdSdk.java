/*
 * Stand-in for the Pangle ad SDK's TTAdSdk (the ad service can't be had here): init takes the app's id and name and gives
 * the manager; getAdManager gives it afterwards (null before).
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static TTAdManager manager;

    public static TTAdManager init(Context context, TTAdConfig config) {
        if (config.appId == null || config.appName == null) {
            throw new IllegalArgumentException("Pangle needs an app id and an app name");
        }
        manager = new TTAdManager() { };
        return manager;
    }

    public static TTAdManager getAdManager() {
        return manager;
    }
}
