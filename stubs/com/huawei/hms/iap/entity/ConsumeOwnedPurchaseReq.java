/* Stand-in for Huawei HMS IAP's ConsumeOwnedPurchaseReq (HMS can't be had here); see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq {
    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
