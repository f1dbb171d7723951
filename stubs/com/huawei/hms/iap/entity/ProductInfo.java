/* Stand-in for Huawei HMS IAP's ProductInfo (HMS can't be had here): one product of the store's list. */
package com.huawei.hms.iap.entity;

import org.json.JSONObject;

public class ProductInfo {
    private final JSONObject product;

    public ProductInfo(JSONObject product) {
        this.product = product;
    }

    public String getProductId() {
        return product.optString("productId");
    }

    public String getProductName() {
        return product.optString("productName");
    }

    public String getPrice() {
        return product.optString("price");
    }

    public long getMicrosPrice() {
        return product.optLong("microsPrice");
    }

    public String getCurrency() {
        return product.optString("currency");
    }

    public int getPriceType() {
        return Integer.parseInt(product.optString("type"));
    }
}
