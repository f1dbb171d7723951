/* Stand-in for the Amazon Appstore SDK's Product (the Appstore can't be had here): one product of the Amazon store's list. */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    private final JSONObject product;

    public Product(JSONObject product) {
        this.product = product;
    }

    public String getSku() {
        return product.optString("productId");
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject(product.toString());
    }
}
