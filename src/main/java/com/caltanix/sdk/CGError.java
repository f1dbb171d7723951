/*
 * Codes are grouped by range: 1xxx for general and account errors, 2xxx for payment, 3xxx for
 * advertising and 4xxx for app and link errors. toJsonString is the single serialized form, and
 * toString reuses it. It adds extra, product_id and through_cargo only when they are set.
 */
package com.caltanix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK error: a code and a message, plus an optional extra text and, for payment results, the
 * product and cargo it concerns. The constants are shared instances.
 */
public class CGError {

    /**
     * Each constant is one shared instance. An extra or a paymentError set on one of them stays on
     * it for every later user.
     */
    public static final CGError ErrorUnspecific = new CGError(1000, "Unspecific error");
    public static final CGError SdkNotInstall = new CGError(1001, "SDK is not installed");
    public static final CGError ConfigFetchFail = new CGError(1002, "Failed to fetch the app config");

    public static final CGError FailedToConnectToAccountServer = new CGError(1101, "Failed to connect to account server");
    public static final CGError FailedToParseAccountResponse = new CGError(1102, "Failed to parse account server response");
    public static final CGError LoginCancel = new CGError(1103, "Login canceled");
    public static final CGError FailedChangePassword = new CGError(1104, "Failed to change password");
    public static final CGError FailedToBindWithSocialID = new CGError(1105, "Failed to bind with social ID");
    public static final CGError AccountBoundToOther = new CGError(1110, "Account is bound to another user");
    public static final CGError GoogleAccountBoundToOther = new CGError(1111, "Google account is bound to another user");
    public static final CGError FacebookAccountBoundToOther = new CGError(1112, "Facebook account is bound to another user");
    public static final CGError NaverAccountBoundToOther = new CGError(1113, "Naver account is bound to another user");

    public static final CGError InitGoogleIabFailed = new CGError(2001, "Failed to initialize payment");
    public static final CGError InitGoogleIabFailedUnLogin = new CGError(2002, "Failed to initialize payment: no user logged in");
    public static final CGError DeviceUnSupportGoogleService = new CGError(2003, "Device does not support Google services");
    public static final CGError FailToConnectInternet = new CGError(2004, "No internet connection");
    public static final CGError FailedToConnectPaymentServer = new CGError(2005, "Failed to connect to payment server");
    public static final CGError FailedToParsePaymentResponse = new CGError(2006, "Failed to parse payment server response");
    public static final CGError GoogleBillingBuyingSKUNotInDetailList = new CGError(2007, "Product is not in the product detail list");
    public static final CGError GoogleBillingClientIsNull = new CGError(2008, "Billing client is not created");
    public static final CGError GoogleBillingConsumeForInApp = new CGError(2009, "Failed to consume the purchase");
    public static final CGError GoogleBillingConsumeForSub = new CGError(2010, "Failed to acknowledge the subscription");
    public static final CGError GoogleBillingProductListIsNullFormGame = new CGError(2011, "Product list from the game is empty");
    public static final CGError GoogleBillingRequestSKUDetailListIsNull = new CGError(2012, "Product detail list is empty");
    public static final CGError GoogleBillingServiceDisConnect = new CGError(2013, "Billing service disconnected");
    public static final CGError GoogleBillingServiceTimeOut = new CGError(2014, "Billing service timed out");
    public static final CGError GoogleBillingUnavailableOnDevice = new CGError(2015, "Billing is unavailable on this device");
    public static final CGError GoogleIabAlreadyOwned = new CGError(2016, "Item already owned");
    public static final CGError GoogleIabConnectionFailed = new CGError(2017, "Billing connection failed");
    public static final CGError GoogleIabDebiting = new CGError(2018, "Payment is pending");
    public static final CGError GoogleIabFailedToBuy = new CGError(2019, "Purchase failed");
    public static final CGError GoogleIabItemUnavailable = new CGError(2020, "Item unavailable");
    public static final CGError GoogleIabUserCanceled = new CGError(2021, "Purchase canceled by user");
    public static final CGError GoogleServiceUnavailableToPurchase = new CGError(2022, "Billing service unavailable");
    public static final CGError ProductHasPurchase = new CGError(2023, "Product already purchased");
    public static final CGError ProductInPurchase = new CGError(2024, "Product purchase in progress");
    public static final CGError UnsuccessfulPaymentCurrencyUnAvailable = new CGError(2025, "Currency unavailable");
    public static final CGError UnsuccessfulPaymentResponsedata = new CGError(2026, "Payment server refused the purchase");
    public static final CGError UnsuccessfulPaymentUnLogin = new CGError(2027, "Payment needs a logged-in user");
    public static final CGError AmazonIABCheckFromPaymentServerFail = new CGError(2028, "Payment server check failed");

    public static final CGError AdCalledFail = new CGError(3001, "Ad call failed");
    /**
     * These three errors share the same message text and differ only by code, so only the code
     * tells them apart.
     */
    public static final CGError AdmobIdNullError = new CGError(3002, "Ad unit id is empty");
    public static final CGError MopubIdNullError = new CGError(3003, "Ad unit id is empty");
    public static final CGError HuaWeiIdNullError = new CGError(3004, "Ad unit id is empty");
    public static final CGError AdmobShowAdFailNotLogin = new CGError(3005, "Ad needs a logged-in user");
    public static final CGError AdmobLoadingAdFail = new CGError(3006, "Failed to load ad");
    public static final CGError AdmobShowAdFail = new CGError(3007, "Failed to show ad");
    public static final CGError AdShowDialogLoadError = new CGError(3008, "Failed to load consent dialog");
    public static final CGError AdShowDialogNotInit = new CGError(3009, "Consent dialog not initialized");
    public static final CGError AdShowDialogNotRequired = new CGError(3010, "Consent dialog not required");

    public static final CGError AppNotInStalled = new CGError(4001, "App is not installed");
    public static final CGError DynamicLinkBuildFail = new CGError(4002, "Failed to build link");
    public static final CGError DynamicLinkRequestPayloadFail = new CGError(4003, "Failed to get link payload");

    /**
     * The code and message are fixed at construction, while extra and paymentError can be set
     * afterward.
     */
    private final int errCode;
    private final String errMsg;
    private String extra;
    private PaymentError paymentError;

    private CGError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * Reuses code 1000 from ErrorUnspecific with the caller's message. For example,
     * createNewError("timeout") serializes with code 1000 and message "timeout" and no other
     * fields.
     */
    public static CGError createNewError(String message) {
        return new CGError(ErrorUnspecific.errCode, message);
    }

    /**
     * An error a server answered, with its code and message.
     */
    public static CGError createNewError(int code, String message) {
        // Any int is accepted, including codes used by the constants, and nothing checks the
        // range.
        return new CGError(code, message);
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * Setting null drops the field from the JSON again, because putOpt skips null values.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPaymentError(PaymentError paymentError) {
        this.paymentError = paymentError;
    }

    /**
     * Builds a fresh JSONObject on every call, so a later setExtra or setPaymentError shows in the
     * next string.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errCode);
            json.put("message", errMsg);
            // putOpt skips nulls, so extra appears only once it has been set. For example,
            // GoogleIabUserCanceled alone gives just code 2021 and "Purchase canceled by user".
            json.putOpt("extra", extra);
            // A PaymentError's fields are added the same way, so a null productId or throughCargo
            // is left out rather than written as null.
            if (paymentError != null) {
                json.putOpt("product_id", paymentError.productId);
                json.putOpt("through_cargo", paymentError.throughCargo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Logging or concatenating an error gives the same JSON as toJsonString.
        return toJsonString();
    }

    /**
     * Only CGError reads these fields, and it writes them out as product_id and through_cargo.
     */
    public static class PaymentError {
        private final String productId;
        private final String throughCargo;

        public PaymentError(String productId, String throughCargo) {
            this.productId = productId;
            this.throughCargo = throughCargo;
        }
    }
}
