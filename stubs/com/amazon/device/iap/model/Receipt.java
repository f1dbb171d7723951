/* Stand-in for the Amazon Appstore SDK's Receipt (the Appstore can't be had here): a purchase of the Amazon store. */
package com.amazon.device.iap.model;

import org.json.JSONObject;

public class Receipt {
    private final JSONObject purchase;

    public Receipt(JSONObject purchase) {
        this.purchase = purchase;
    }

    public String getReceiptId() {
        return purchase.optString("purchaseToken");
    }

    public String getSku() {
        return purchase.optString("productId");
    }

    public ProductType getProductType() {
        return ProductType.valueOf(purchase.optString("type"));
    }

    public boolean isCanceled() {
        return false;
    }
}
