/*
 * Drives an Amazon purchase through asynchronous requests, each answered by a PurchasingListener
 * callback on this object. startHelper asks for the user, then for the products, and reports init
 * success or failure. buy stores a pending cargo row and asks the Appstore to purchase.
 * onPurchaseResponse attaches the receipt id to that row. finish then sends the receipt for
 * verification, fulfilling it and deleting the row only after the server accepts.
 * tryCompleteUnFinishPayWithHands runs finish again for the receipts the Appstore still returns.
 */
package com.caltanix.sdk.payment.amazon;

import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.ContextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon Appstore helper behind CGPayment. It loads the game's products for the device's Amazon
 * account, buys through the Appstore, sends each receipt to the payment server for verification
 * and fulfils it before telling the game. Each order's cargo and server id are kept in the SDK's
 * database with its receipt, so an order finished later reports its own.
 */
public class CGAmazonHelper extends BasePaymentHelper implements PurchasingListener {
    private static final CGAmazonHelper instance = new CGAmazonHelper();

    /**
     * Set by startHelper and read when the user data arrives.
     */
    private List<String> productIds;
    /**
     * Taken from the last successful user data response; null before one arrives.
     */
    private String amazonUserId;
    /**
     * The last buy's product and cargo, used for failure reports because a failed purchase
     * response carries no receipt.
     */
    private String buyProductId;
    private String buyCargo;

    public static CGAmazonHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        readPaymentServer(config);
    }

    /**
     * Finds the device's Amazon account, then the game's products; the game gets them as JSON.
     */
    public void startHelper(List<String> skus) {
        // Cleared first so no purchase can start while products load; only onProductDataResponse
        // sets it again.
        helperStarted = false;
        if (!helperInitialized) {
            CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.InitGoogleIabFailed);
            return;
        }
        productIds = skus;
        // The listener must be registered before any request, since every answer is delivered to
        // this object's callbacks.
        PurchasingService.registerListener(ContextUtils.getCurrentActivity(), this);
        PurchasingService.getUserData();
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
            initializeFailed("no Amazon account: " + response.getRequestStatus());
            return;
        }
        amazonUserId = response.getUserData().getUserId();
        // Products are asked for only after the account is known; the set drops duplicate ids.
        PurchasingService.getProductData(new HashSet<>(productIds));
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            initializeFailed("products not loaded: " + response.getRequestStatus());
            return;
        }
        JSONArray products = new JSONArray();
        // Only products the Appstore returned are listed; a product that fails to convert is
        // skipped.
        for (Product product : response.getProductData().values()) {
            try {
                products.put(product.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        helperStarted = true;
        CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PAYINITSUCCESS, products);
    }

    private void initializeFailed(String reason) {
        // The same error constant as an uninitialized helper, with the reason as its extra.
        CGError error = CGError.InitGoogleIabFailed;
        error.setExtra(reason);
        CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
    }

    public void buy(String productId, String cargo) {
        buy(productId, null, cargo);
    }

    /**
     * Buys a product for the game server given; the cargo and server id wait in the database for
     * the receipt.
     */
    public void buy(String productId, String serverId, String cargo) {
        if (!readyToBuy(productId, cargo)) {
            return;
        }
        buyProductId = productId;
        buyCargo = cargo;
        // Drops earlier rows of this product that never got a receipt, so one pending row is left
        // per product; e.g. a second buy of gem_pack after a cancel replaces the first row.
        CGDBInstance.getInstance().deletePayTCByNullToken(productId);
        PayThroughCargo row = new PayThroughCargo();
        row.setSku_id(productId);
        row.setThrough_cargo(cargo);
        row.setServer_id(serverId);
        // The new row has id 0, so it is inserted.
        CGDBInstance.getInstance().addPayThroughCargo(row);
        // The answer arrives in onPurchaseResponse.
        PurchasingService.purchase(productId);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Receipt receipt = response.getReceipt();
                // Gives the receipt id to every row of this product that still lacks one; after
                // buy, that is normally the single row it just wrote.
                for (PayThroughCargo row : CGDBInstance.getInstance().getThroughCargoBySKU(receipt.getSku())) {
                    if (row.getPurchase_token() == null) {
                        row.setPurchase_token(receipt.getReceiptId());
                        CGDBInstance.getInstance().addPayThroughCargo(row);
                    }
                }
                // finish finds the row again by the receipt id, which is now stored.
                finish(receipt);
                break;
            case ALREADY_PURCHASED:
                purchaseFailed(CGError.ProductHasPurchase, null, buyProductId, buyCargo);
                break;
            case INVALID_SKU:
                purchaseFailed(CGError.GoogleBillingBuyingSKUNotInDetailList, null, buyProductId, buyCargo);
                break;
            default:
                // Any other status, such as FAILED or NOT_SUPPORTED, is reported with the
                // user-cancel error and the status name as its extra.
                purchaseFailed(CGError.GoogleIabUserCanceled, String.valueOf(response.getRequestStatus()), buyProductId, buyCargo);
                break;
        }
    }

    /**
     * Verifies a receipt with its own cargo and server id, fulfils it and tells the game.
     */
    private void finish(final Receipt receipt) {
        final String productId = receipt.getSku();
        // Newest row first; a receipt with no stored row is still verified, with a null cargo and
        // no server id.
        List<PayThroughCargo> rows = CGDBInstance.getInstance().getThroughCargoByPurchaseToken(receipt.getReceiptId());
        PayThroughCargo row = rows.isEmpty() ? null : rows.get(0);
        final String cargo = row == null ? null : row.getThrough_cargo();
        Map<String, String> fields = new HashMap<>();
        fields.put("receipt_id", receipt.getReceiptId());
        // String.valueOf writes the text null when no user data has arrived yet.
        fields.put("amazon_user_id", String.valueOf(amazonUserId));
        if (row != null && !TextUtils.isEmpty(row.getServer_id())) {
            fields.put("appservid", row.getServer_id());
        }
        verifyPurchase("amazon-iap-request", productId, cargo, fields, () -> {
            // Fulfilled only after the server accepts; a rejected or unsent receipt stays
            // unfulfilled for tryCompleteUnFinishPayWithHands.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            // The row is deleted once the receipt is fulfilled, so its token and cargo are not
            // reused.
            CGDBInstance.getInstance().deletePayThroughCargoByToken(receipt.getReceiptId());
            JSONObject payment = new JSONObject();
            try {
                // product_type is the enum name, e.g. CONSUMABLE.
                payment.put("type", "amazoniap").put("product_type", receipt.getProductType().name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            purchaseSucceeded(productId, cargo, receipt.getReceiptId(), payment);
        });
    }

    /**
     * Finishes the receipts the Appstore holds unfulfilled.
     */
    public void tryCompleteUnFinishPayWithHands() {
        PurchasingService.registerListener(ContextUtils.getCurrentActivity(), this);
        // false asks only for receipts since the last such call; the answers come to
        // onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // A failed request is dropped, and nothing is reported to the game.
            return;
        }
        for (Receipt receipt : response.getReceipts()) {
            // Cancelled receipts are skipped, so they are neither verified nor fulfilled.
            if (!receipt.isCanceled()) {
                finish(receipt);
            }
        }
    }
}
