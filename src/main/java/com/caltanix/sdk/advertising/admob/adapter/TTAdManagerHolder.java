/*
 * Sets up the TTAdSdk ad library at most once per process and returns its ad manager afterwards.
 * init must run before get, because get throws until the shared static flag is set.
 */
package com.caltanix.sdk.advertising.admob.adapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.LogUtil;

public class TTAdManagerHolder {
    /**
     * Flipped to true only by doInit; get checks it and so does every later init call.
     */
    private static boolean sInit;

    private static final String LOG_TAG = TTAdManagerHolder.class.getSimpleName();

    public static TTAdManager get() {
        if (!sInit) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context, String appId, String appName) {
        doInit(context, appId, appName);
    }

    @ApiAnnotation(clazz = "TTAdManagerHolder")
    private static void doInit(Context context, String appId, String appName) {
        // After the first successful call this is skipped, so a different appId or appName passed
        // later is ignored.
        if (!sInit) {
            TTAdSdk.init(context, new TTAdConfig.Builder()
                    .appId(appId)
                    .useTextureView(true)
                    .appName(appName)
                    .titleBarTheme(1)
                    .allowShowPageWhenScreenLock(true)
                    .debug(true)
                    .supportMultiProcess(false)
                    .coppa(0)
                    .setGDPR(1)
                    .build());
            // Set only after TTAdSdk.init returns, so if init throws, the flag stays false and a
            // later call tries again.
            sInit = true;
            LogUtil.terminal(LogUtil.LogType.d, null,
                    LOG_TAG, "Admob pangle SDK inited");
        }
    }
}
