/*
 * Stand-in for the Amazon Appstore SDK's PurchasingService (the Appstore and its account can't be
 * had here). It answers the registered listener on the main looper from the Amazon store of
 * store.StoreStandIn, for one Amazon account on the device. A fulfilled consumable is consumed; a
 * fulfilled entitlement or subscription stays owned; purchase updates list what is not fulfilled.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import store.StoreStandIn;

public class PurchasingService {
    private static final StoreStandIn store = StoreStandIn.AMAZON;
    private static final UserData user = new UserData("amzn1.account." + UUID.randomUUID());
    private static PurchasingListener listener;

    /**
     * The context is ignored in this stub, which keeps only the listener; the Amazon SDK uses the
     * context it is given.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * These request methods return nothing in this stub, unlike the Amazon SDK, whose request
     * methods return a RequestId that the matching response carries back.
     */
    public static void getUserData() {
        final PurchasingListener to = listener;
        StoreStandIn.answer(() -> to.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user)));
    }

    public static void getProductData(Set<String> skus) {
        final PurchasingListener to = listener;
        Map<String, Product> products = new HashMap<>();
        ProductDataResponse.RequestStatus status = ProductDataResponse.RequestStatus.SUCCESSFUL;
        try {
            for (JSONObject product : store.products(skus, null)) {
                products.put(product.getString("productId"), new Product(product));
            }
        } catch (Exception e) {
            status = ProductDataResponse.RequestStatus.FAILED;
        }
        final ProductDataResponse response = new ProductDataResponse(status, products);
        StoreStandIn.answer(() -> to.onProductDataResponse(response));
    }

    public static void purchase(String sku) {
        final PurchasingListener to = listener;
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        try {
            List<JSONObject> products = store.products(Collections.singleton(sku), null);
            List<JSONObject> bought = new ArrayList<>();
            StoreStandIn.Outcome outcome = products.isEmpty() ? null
                    : store.buy(new JSONObject().put("productId", sku).put("type", products.get(0).getString("type")), bought);
            status = outcome == null ? PurchaseResponse.RequestStatus.INVALID_SKU
                    : outcome == StoreStandIn.Outcome.PAID ? PurchaseResponse.RequestStatus.SUCCESSFUL
                    : outcome == StoreStandIn.Outcome.OWNED ? PurchaseResponse.RequestStatus.ALREADY_PURCHASED
                    : PurchaseResponse.RequestStatus.FAILED;
            for (JSONObject purchase : bought) {
                receipt = new Receipt(purchase);
            }
        } catch (Exception e) {
            status = PurchaseResponse.RequestStatus.FAILED;
        }
        final PurchaseResponse response = new PurchaseResponse(status, receipt);
        StoreStandIn.answer(() -> to.onPurchaseResponse(response));
    }

    /**
     * The reset argument is ignored here: each call lists every owned purchase not marked
     * acknowledged, whereas in the Amazon SDK, reset false gives only the updates since the last
     * call.
     */
    public static void getPurchaseUpdates(boolean reset) {
        final PurchasingListener to = listener;
        List<Receipt> receipts = new ArrayList<>();
        PurchaseUpdatesResponse.RequestStatus status = PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
        try {
            for (ProductType type : ProductType.values()) {
                for (JSONObject purchase : store.owned(type.name())) {
                    if (!purchase.optBoolean("acknowledged")) {
                        receipts.add(new Receipt(purchase));
                    }
                }
            }
        } catch (Exception e) {
            status = PurchaseUpdatesResponse.RequestStatus.FAILED;
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(status, receipts);
        StoreStandIn.answer(() -> to.onPurchaseUpdatesResponse(response));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result != FulfillmentResult.FULFILLED) {
            return;
        }
        try {
            JSONObject purchase = store.paid(receiptId);
            if (purchase != null && ProductType.CONSUMABLE.name().equals(purchase.getString("type"))) {
                store.consume(receiptId);
            } else {
                store.acknowledge(receiptId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
