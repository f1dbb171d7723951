/* Stand-in for Huawei HMS's OnSuccessListener (HMS can't be had here); see com.huawei.hms.iap.IapClient. */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
