/* Stand-in for Huawei HMS's OnFailureListener (HMS can't be had here); see com.huawei.hms.iap.IapClient. */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
