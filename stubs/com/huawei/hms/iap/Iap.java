/* Stand-in for Huawei HMS IAP's Iap (HMS can't be had here); see IapClient. */
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap {
    public static IapClient getIapClient(Activity activity) {
        // The activity is ignored, unlike HMS.
        return new IapClient();
    }
}
