/* Stand-in for Huawei HMS IAP's OwnedPurchasesReq (HMS can't be had here); see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
