/*
 * Connects a game to Google Play Billing and carries each in-app purchase from launch through
 * server verification to consumption or acknowledgement. startHelper checks the product list,
 * network, login and Play services, then builds the static billing client. After setup succeeds,
 * in-app and subscription details are queried, and init success is reported once both replies have
 * arrived. buy checks state, stores the through-cargo in the local DB and launches the billing
 * flow, and onPurchasesUpdated links the new purchase token to that stored row.
 * checkOngoingPurchases, which runs on resume and after each details reply, sends each eligible
 * owned purchase to sendRequest; a server reply with status 1 leads to consumePurchase, which
 * consumes the purchase or acknowledges it. The singleton shares its maps of details, unfinished
 * purchases, tokens and retry counts across these steps and reports to the game through
 * CGPayment.sendResultToDelegate.
 */
package com.caltanix.sdk.payment.googleiab;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.bi.BiEventQueue;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.rum.events.RumEventModel;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton payment helper. It implements PurchasesUpdatedListener because every client it builds
 * calls setListener(this), so the results of the billing flow come back to onPurchasesUpdated on
 * this instance.
 */
public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    static final String LOG_TAG = "CGGoogleiabHelper";
    // 校验请求的最大重发次数
    private static final int RESEND_TIME = 3;
    /**
     * Shared by every method here. createBillingClient replaces it, onDestroy sets it to null, and
     * connectedGoogleService rebuilds it from the current activity when it finds it null.
     */
    private static BillingClient billingClient;
    /**
     * Optional backup URL from config key payment_server_url_backup; when it is set, sendRequest
     * alternates between it and the primary URL.
     */
    private static String mPaymentBackUpServerUrl;
    /**
     * Primary verification URL. initialize also saves it in local storage under
     * "payment_server_url", and it is read back from there whenever it is empty.
     */
    private static String mPaymentServerUrl;
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.28", 0);

    /**
     * Through-cargo of the latest accepted buy call. obtainThroughCargo falls back to it when
     * neither the purchase nor the DB has a value.
     */
    private static String throughCargo = null;

    /**
     * Passed to upLoadPayload together with the through-cargo when buy starts.
     */
    private static String GOOGLE_PROVIDER_ID = "11";

    // 是否自动完成未结订单标志位
    private static boolean isAutoCompleteUnfinishOrder = true;

    /**
     * Created eagerly at class load; getInstance hands out this one object.
     */
    private static final CGGoogleiabHelper instance = new CGGoogleiabHelper();

    private static RumEventModel rumEventModel = new RumEventModel();

    /**
     * System.nanoTime() of the last buy call that passed the duplicate check; used for the
     * 10-second window.
     */
    private long buyTime;
    // 当前buy状态去扣款处理中
    private boolean isDeducted;
    /**
     * Coordinates the two checkOngoingPurchases passes started by onCheckOnGoingSubscriptOrders: a
     * pass that cannot report yet increments it, and a notifying pass reports only when it is
     * above 0.
     */
    private AtomicInteger mAtomicInteger;
    /**
     * Set lazily in startHelper; most methods call it without a null check, so startHelper must
     * run first.
     */
    private CGPayment mCGPayment;
    /**
     * Optional config value sent to the server as google_publisher when it is not empty.
     */
    private String mGooglePublisher;
    /**
     * Becomes true after a successful billing setup and false in onDestroy; buy refuses to launch
     * while it is false.
     */
    private boolean mHelperStarted;
    /**
     * From config payment_app_id; sent as appid and attached to every report log.
     */
    private String mPaymentAppId;
    /**
     * Purchases from onPurchasesUpdated, keyed by purchase token; an entry is removed after its
     * consume or acknowledge succeeds.
     */
    private HashMap<String, Purchase> mPurchaseingList;
    private String mRequestId; // 记录参数用于埋点 参数名为：cg_request_id
    /**
     * SKU to details for both SKU types. startHelper replaces it with an empty map and
     * requestDetailFromType fills it. buy, the consume paths and the report helpers look up SKUs
     * here.
     */
    private HashMap<String, SkuDetails> mSkuDetails;
    // 未完成列表
    private HashMap<String, Purchase> mUnfinishedProds;
    private JSONObject normalErrorJson;
    /**
     * Original JSON of every detail returned by both queries. It is reset by the requestSKUDetails
     * task and given to the game on init success.
     */
    private JSONArray mProductIds = null;
    /**
     * SKU of the last buy that reached the launch step; used by the purchase callbacks and by the
     * failure reports.
     */
    private String mBuyProductid = null;
    private String mUid = null;
    /**
     * Toggled on each sendRequest when a backup URL exists; true selects the backup URL.
     */
    private boolean mIsUsePaymentUrl = false;
    /**
     * Server id from the last launched buy. sendRequest uses it unless a DB cargo row carries its
     * own server id.
     */
    private String mRequestServerId = null; // 当前购买的 server id
    /**
     * The facebook white_list array kept as its JSON text; isSendFbPurchaseLog matches uids by
     * substring.
     */
    private String mFbLogPurchaseTestList = null;
    /**
     * Also lets popGoogleServiceUnableError show the resolution dialog when the error can be
     * resolved by the user.
     */
    private boolean mIsTryingStartGoogleService = false;   //是否为了启用google服务，而开启的弹窗
    /**
     * Read from send_facebook_purchase and then from log_purchase.facebook.enable; the second
     * value wins when both are present.
     */
    private boolean mIsFacebookPurchase = false;
    // 商品货币是否在白名单内
    private boolean mIsInValideCount = true;
    /**
     * Product ids given to startHelper. Both the INAPP and the SUBS queries use this same list.
     */
    private List<String> mProductIdsFormGame = null;
    //不消耗产品ID
    private List<String> mNonConsumpProductIdsFormGame = null;
    /**
     * Currency codes from config currency_white_list; when it is null or empty, no currency check
     * runs.
     */
    ArrayList<String> mCurrencyWhiteList = null;  //货币白名单
    /**
     * Entries of the form "uid=productId" from config test_nonconsume_cannel; a matching
     * non-consumable is consumed for that user.
     */
    ArrayList<String> mTestNonConsumeCannelList = null;

    // 针对于校验请求失败的进行重发的计数
    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();

    /**
     * Counts the scan passes made while isDeducted is set, so that the flag is cleared only after
     * both SKU types have been scanned.
     */
    private AtomicInteger deductCount = new AtomicInteger(0);
    // 防止重复点击购买的计数器
    private AtomicInteger buyCount = new AtomicInteger(0);
    // 两种商品类型的详情都返回后才通知初始化完毕
    private AtomicInteger mAtomicIntegerInit = new AtomicInteger(0);

    /**
     * Passed to startConnection; its callbacks either start the details query or report
     * PAYINITFAIL.
     */
    private BillingClientStateListener mBillingListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            // A lost connection is only reported; nothing here reconnects, and the next
            // connectedGoogleService or createBillingClient call starts a new connection.
            CGError error = CGError.GoogleBillingServiceDisConnect;
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .module(CGNormalReportLog.PAYMENT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("onBillingServiceDisconnected")
                    .className(LOG_TAG)
                    .eTag("payment-system-callback-init")
                    .errorCode(error.getErrCode())
                    .logs(error.toJsonString())
                    .build());
        }

        @Override
        public void onBillingSetupFinished(final BillingResult billingResult) {
            final int responseCode = billingResult.getResponseCode();
            if (BillingClient.BillingResponseCode.OK == responseCode) {
                // The details query is posted to the thread pool, and the flag below is set right
                // away. buy still refuses until mSkuDetails holds entries.
                requestSKUDetails();

                mHelperStarted = true;
            } else {
                // The failure is handled on the UI thread of the current activity. Known codes map
                // to specific CGError values, and any other code keeps a generic error whose
                // message is "google service connection failed:<debug message> (<code>)".
                ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String debugMessage = String.format("google service connection failed:%s (%d)",
                                billingResult.getDebugMessage(), responseCode);
                        CGError error = CGError.createNewError(debugMessage);
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                error = CGError.GoogleBillingUnavailableOnDevice;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                error = CGError.GoogleBillingServiceDisConnect;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                error = CGError.GoogleBillingServiceTimeOut;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                error = CGError.GoogleServiceUnavailableToPurchase;
                                break;
                            default:
                                break;
                        }
                        // The debug text is attached as extra to whichever error was chosen,
                        // including the shared predefined ones.
                        error.setExtra(debugMessage);

                        logDetailHint(responseCode);

                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
                        LogUtil.terminal(new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .methodName("onBillingSetupFinished")
                                .className(LOG_TAG)
                                .eTag("payment-system-callback-init")
                                .eventParams(mProductIdsFormGame.toString())
                                .errorCode(error.getErrCode())
                                .errorMsg(error.toJsonString())
                                .logs(error.toJsonString())
                                .build());
                    }
                });
            }
        }
    };

    // 查询到的进行中订单
    private JSONArray onGoingOrders = null;

    /**
     * 查询未完成订单并上报，未完成的订单会送去服务器校验。
     * @param skuType 商品类型（inapp / subs）
     * @param notifyOrders 是否把查询结果回调给游戏
     */
    private void checkOngoingPurchases(final String skuType, boolean notifyOrders) {
        // Without a ready client the method skips straight to the final block, which reports an
        // empty list or counts the pass.
        if (null != billingClient && billingClient.isReady()) {
            if (null != mSkuDetails) {
                // An empty details map means the details query has not filled it yet; that case
                // reports an empty array or counts the pass at the end of this branch.
                if (mSkuDetails.size() > 0) {
                    // queryPurchases answers synchronously from the client's cache of owned
                    // purchases for this SKU type.
                    Purchase.PurchasesResult purchaseResults = billingClient.queryPurchases(skuType);

                    // onGoingOrders collects results across the SUBS and INAPP passes;
                    // onCheckOnGoingSubscriptOrders sets it to null before a new round.
                    if (null == onGoingOrders) {
                        onGoingOrders = new JSONArray();
                    }

                    List<Purchase> purchaseList = purchaseResults.getPurchasesList();

                    CGPaymentReportLog.Builder reportLog = new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .className(LOG_TAG)
                            .paymentAppId(mPaymentAppId);
                    // The report path depends on isDeducted: after a fresh successful purchase it
                    // is logged as a delivery, otherwise as an unfinished-order check.
                    if (isDeducted) {
                        reportLog.path("payment_request_for_deliver");
                    } else {
                        reportLog.path("payment_request_unfinished_detail");
                    }
                    if (null == mUnfinishedProds) {
                        mUnfinishedProds = new HashMap<String, Purchase>();
                    }
                    if (purchaseList != null && purchaseList.size() > 0) {
                        JSONArray orders = new JSONArray();
                        // The first loop records every owned purchase, whatever its user or state,
                        // for the report and in mUnfinishedProds; the filtering happens in the
                        // second loop.
                        for (Purchase purchaseObj : purchaseList) {
                            String productId = purchaseObj.getSku();
                            String clickId = getClickId(productId);
                            SkuDetails skuDetails = mSkuDetails.get(productId);

                            JSONObject paymentOrder = new JSONObject();
                            try {
                                paymentOrder.put("click_id", clickId);
                                paymentOrder.put("product_id", productId);
                                paymentOrder.put("transaction_id", purchaseObj.getOrderId());
                                paymentOrder.put("isAcknowledged", purchaseObj.isAcknowledged());
                                // When the SKU has no details, the queried SKU type is written
                                // instead of the detail type.
                                paymentOrder.put("product_type", skuDetails != null ? skuDetails.getType() : skuType);
                                paymentOrder.put("state", purchaseObj.getPurchaseState());
                                paymentOrder.put("autoRenewing", purchaseObj.isAutoRenewing());
                                paymentOrder.put("create_ts", purchaseObj.getPurchaseTime());
                                paymentOrder.put("through_cargo", obtainThroughCargo(purchaseObj));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            orders.put(paymentOrder);
                            mUnfinishedProds.put(productId, purchaseObj);
                        }
                        // During a buy, the report also names that product, its click id and the
                        // order id of its unfinished purchase.
                        if (!TextUtils.isEmpty(mBuyProductid)) {
                            String clickId = getClickId(mBuyProductid);
                            Purchase purchase = mUnfinishedProds.get(mBuyProductid);
                            reportLog.clickId(clickId).productId(mBuyProductid);
                            if (null != purchase) {
                                reportLog.transactionId(purchase.getOrderId());
                            }
                        }
                        reportLog.clickType(skuType)
                                .response(orders.toString())
                                .created(System.currentTimeMillis());

                        sendEvent(reportLog.build().getParamsJson());
                        // 重置扣减状态
                        resetDeductionState();

                        // For subscriptions, acknowledged purchases are added to onGoingOrders as
                        // "sub" entries before the verification loop.
                        if (skuType.equals(BillingClient.SkuType.SUBS)) {
                            for (Purchase purchase : purchaseList) {
                                if (purchase.isAcknowledged()) {
                                    JSONObject product = new JSONObject();
                                    try {
                                        product.put("product_id", purchase.getSku());
                                        product.put("transaction_id", purchase.getOrderId());
                                        product.put("create_ts", purchase.getPurchaseTime());
                                        product.put("product_type", "sub");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    onGoingOrders.put(product);
                                }
                            }
                            // With no non-consumable list and a notifying call whose counter is
                            // already above 0, the list is reported here and the method returns,
                            // so the verification loop below does not run for this pass.
                            if ((null == mNonConsumpProductIdsFormGame || mNonConsumpProductIdsFormGame.size() <= 0)
                                    && notifyOrders) {
                                if (null != mAtomicInteger && mAtomicInteger.get() > 0) {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .module(CGNormalReportLog.PAYMENT_MODULE)
                                            .logLevel(CGLog.LogLevel.d)
                                            .className(LOG_TAG)
                                            .methodName("checkOngoingPurchases")
                                            .eTag("payment-system-to-sdk-callback-buy")
                                            .logs(String.format("NOT UNFINISH SKU : %s", skuType))
                                            .build());
                                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, onGoingOrders);
                                    return;
                                }
                            }
                        }
                        // The second loop decides, one purchase at a time, whether to send it to
                        // the server for verification.
                        for (Purchase purchaseObj : purchaseList) {

                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .module(CGNormalReportLog.PAYMENT_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .className(LOG_TAG)
                                    .methodName("checkOngoingPurchases")
                                    .eTag("payment-system-to-sdk-callback-buy")
                                    .logs(String.format("UNFINISH SKU:%s,type:%s", purchaseObj.toString(), skuType))
                                    .build());

                            String productId = purchaseObj.getSku();
                            SkuDetails skuDetails = mSkuDetails.get(productId);
                            // 获取用户 id
                            String fpid = purchaseObj.getAccountIdentifiers().getObfuscatedAccountId();
                            UserInfo currentUser = ContextUtils.getCurrentUser();

                            // 不是当前用户的订单跳过
                            if (!TextUtils.isEmpty(fpid) && !fpid.equals(currentUser.getUid())) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .module(CGNormalReportLog.PAYMENT_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .className(LOG_TAG)
                                        .methodName("checkOngoingPurchases")
                                        .eTag("payment-system-to-sdk-callback-buy")
                                        .logs(String.format("wrong fpid UNFINISH SKU:%s,type:%s , payfpid:%s, current fpid:%s",
                                                purchaseObj.toString(), skuType, fpid, currentUser.getUid()))
                                        .build());
                                continue;
                            }
                            // In-app SKUs with known details: acknowledged non-consumables, unless
                            // they are test-cancel entries, are only listed as "nonconsume"; every
                            // other in-app purchase, acknowledged or not, goes to sendRequest.
                            if (skuDetails != null && skuDetails.getType().equals(BillingClient.SkuType.INAPP)) {
                                // 已确认的非消耗品只记录到进行中订单里
                                if (isNonConsumpProduct(productId) && purchaseObj.isAcknowledged()
                                        && !isTestNonConsumpCancelProduct(productId)) {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .module(CGNormalReportLog.PAYMENT_MODULE)
                                            .logLevel(CGLog.LogLevel.d)
                                            .className(LOG_TAG)
                                            .methodName("checkOngoingPurchases")
                                            .eTag("payment-system-to-sdk-callback-buy")
                                            .logs(String.format("UNFINISH SKU:%s,type:%s", purchaseObj.toString(), skuType))
                                            .build());
                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put("product_id", purchaseObj.getSku());
                                        object.put("create_ts", purchaseObj.getPurchaseTime());
                                        object.put("product_type", "nonconsume");
                                        onGoingOrders.put(object);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                            } else if (purchaseObj.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                                    || purchaseObj.isAcknowledged()) {
                                continue;
                            }
                            // true makes a verified purchase go on to consumePurchase.
                            sendRequest(purchaseObj, true);
                        }

                        // A notifying pass with the counter above 0 reports all collected orders
                        // on the UI thread; otherwise it increments the counter so that the next
                        // pass can report.
                        if (notifyOrders && null != mAtomicInteger && mAtomicInteger.get() > 0) {
                            ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("checkOngoingPurchases")
                                            .eTag("payment-system-to-sdk-callback-buy")
                                            .className(LOG_TAG)
                                            .eventParams(skuType)
                                            .logs(String.format("onGoingOrders:%s", onGoingOrders.toString()))
                                            .build());
                                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, onGoingOrders);
                                }
                            });
                        } else if (null != mAtomicInteger) {
                            mAtomicInteger.incrementAndGet();
                        }
                        return;
                    }

                    // No owned purchases of this type: the counter logic runs the same way, and
                    // the report is sent without a response body.
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .module(CGNormalReportLog.PAYMENT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .className(LOG_TAG)
                            .methodName("checkOngoingPurchases")
                            .eTag("payment-system-to-sdk-callback-buy")
                            .logs(String.format("NOT UNFINISH SKU : %s", skuType))
                            .build());

                    if (notifyOrders && null != mAtomicInteger && mAtomicInteger.get() > 0) {
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, onGoingOrders);
                    } else if (null != mAtomicInteger) {
                        mAtomicInteger.incrementAndGet();
                    }
                    reportLog.clickType(skuType).created(System.currentTimeMillis());
                    sendEvent(reportLog.build().getParamsJson());
                    // 重置扣减状态
                    resetDeductionState();
                    return;
                }

                // Details map still empty: reports an empty list without touching onGoingOrders or
                // the deduction state.
                if (notifyOrders && null != mAtomicInteger && mAtomicInteger.get() > 0) {
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, new JSONArray());
                    return;
                }
                if (null != mAtomicInteger) {
                    mAtomicInteger.incrementAndGet();
                }
                return;
            }
        }

        // Client missing or not ready: same counter handling, then the deduction state is still
        // reset.
        if (notifyOrders && null != mAtomicInteger && mAtomicInteger.get() > 0) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, new JSONArray());
        } else if (null != mAtomicInteger) {
            mAtomicInteger.incrementAndGet();
        }

        // 重置扣减状态
        resetDeductionState();
    }

    /**
     * Makes sure a client exists and connects it. If it is already connected, it goes straight to
     * the details query.
     */
    private void connectedGoogleService() {
        // The client is null after onDestroy; it is rebuilt here from the current activity with
        // this helper as listener.
        if (null == billingClient) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .module(CGNormalReportLog.PAYMENT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("connectedGoogleService")
                    .className(LOG_TAG)
                    .eTag("payment-system-callback-init")
                    .eventParams(mProductIdsFormGame.toString())
                    .logs("[diandian error] google iab reconnect billingClient")
                    .build());

            billingClient = BillingClient.newBuilder(ContextUtils.getCurrentActivity())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            if (null == billingClient) {
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.InitGoogleIabFailed);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .module(CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("connectedGoogleService")
                        .className(LOG_TAG)
                        .eTag("payment-system-callback-init")
                        .errorCode(CGError.InitGoogleIabFailed.getErrCode())
                        .logs("[diandian error] google iab connect error:billingClient is null")
                        .build());
                return;
            }
        }

        // 已连接时直接查询商品详情
        if (billingClient.isReady()) {
            // requestSKUDetails needs a ready client, which is why the check happens here before
            // any connection attempt.
            requestSKUDetails();
            return;
        }

        // 开启服务连接
        try {
            // startConnection runs on the payment thread pool; its result arrives through
            // mBillingListener.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    billingClient.startConnection(mBillingListener);
                }
            };
            mCGPayment.addThreadPool(run);
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .module(CGNormalReportLog.PAYMENT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("connectedGoogleService")
                    .className(LOG_TAG)
                    .eTag("payment-system-callback-init")
                    .errorCode(CGError.GoogleIabConnectionFailed.getErrCode())
                    .eventParams(mProductIdsFormGame.toString())
                    .logs("[diandian error] google iab connect error:" + e.getMessage())
                    .build());

            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.GoogleIabConnectionFailed);
        }
    }

    /**
     * Consumes an in-app purchase asynchronously. On success it reports to the game, sends BI and
     * facebook events and clears every record this class keeps for the purchase.
     */
    private void consumeInApp(final Purchase purchase, final JSONObject json, final String throughCargo) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .module(CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("consumeInApp")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeInApp:" + purchase.getSku())
                .build());
        final String productId = purchase.getSku();
        final String clickId = getClickId(productId);
        final CGPayment.PaymentClickType clickType = getClickType(clickId);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int responseCode = billingResult.getResponseCode();
                if (BillingClient.BillingResponseCode.OK == responseCode) {
                    String fpid = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                    //打点消耗成功
                    sendProcessParams("payment_consume_success", productId, throughCargo, "", clickId, clickType, mRequestId);
                    // The game gets PURCHASESUCCESS only when the purchase has no account id or it
                    // matches the current uid; a purchase of another account is still consumed and
                    // logged, but not reported.
                    if (!TextUtils.isEmpty(fpid) && fpid.equals(ContextUtils.getCurrentUser().getUid())) {
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASESUCCESS, productId, throughCargo);
                    } else if (TextUtils.isEmpty(fpid)) {
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASESUCCESS, productId, throughCargo);
                    }
                    sendProcessParams("payment_buy_success", productId, throughCargo, "", clickId, clickType, mRequestId);

                    // json is the "data" object of the server reply. It gains the type, title and
                    // product_type fields before it goes to BI, and the SKU is looked up in
                    // mSkuDetails for this.
                    try {
                        json.put("type", "googleiap");
                        SkuDetails details = mSkuDetails.get(purchase.getSku());
                        json.put("title", details.getTitle());
                        json.put("product_type", details.getType());
                        if (null != mCGPayment)
                            mCGPayment.sendBiPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, json, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //添加facebook 打点支付日志
                    if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getSku())) {
                        if (isSendFbPurchaseLog(json)) {
                            sendPurchaseLogToFacebook(productId);
                        }
                    }

                    // Cleanup after a successful consume: the stored click id, the token entry,
                    // the unfinished entry, the retry counter and the DB cargo rows for this SKU.
                    deleteClickId(productId);
                    // 删除掉 订单
                    if (null != mPurchaseingList && mPurchaseingList.size() > 0) {
                        // mPurchaseingList is keyed by token, so the token given back by the
                        // consume callback removes the right entry.
                        mPurchaseingList.remove(purchaseToken);
                    }
                    if (null != mUnfinishedProds && mUnfinishedProds.size() > 0) {
                        mUnfinishedProds.remove(productId);
                    }

                    // 错误计数器
                    if (null != mResendCounter && mResendCounter.containsKey(purchase)) {
                        mResendCounter.remove(purchase);
                    }
                    CGDBInstance.getInstance().deletePayThroughCargoAllObject(purchase.getSku());
                } else {
                    String debugMessage = billingResult.getDebugMessage();
                    // The PaymentError names mBuyProductid, the SKU of the latest buy, while the
                    // report events use this purchase's productId.
                    CGError.PaymentError paymentError = new CGError.PaymentError(mBuyProductid, throughCargo);
                    CGError error = CGError.GoogleBillingConsumeForInApp;
                    // The extra becomes, for example, "consume fail,code:<code>,msg:" when the
                    // debug message is empty.
                    error.setExtra(String.format("consume fail,code:%d,msg:%s", responseCode, TextUtils.isEmpty(debugMessage) ? "" : debugMessage));
                    error.setPaymentError(paymentError);
                    //发送失败打点
                    sendFailParams("payment_consume_fail", productId, throughCargo, clickId, clickType, error, mRequestId);
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                    sendFailParams("payment_buy_fail", productId, throughCargo, clickId, clickType, error, mRequestId);
                    logDetailHint(responseCode);
                }
            }
        });
    }

    /**
     * Runs after a successful verification and picks between consuming and acknowledging, on the
     * thread pool.
     */
    private void consumePurchase(final Purchase purchase, final JSONObject json, final String throughCargo) {
        final String productId = purchase.getSku();
        final String clickId = getClickId(productId);
        if (null != billingClient && billingClient.isReady()) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    String purchaseProductId = purchase.getSku();
                    // Assumes the SKU has details; the detail type decides whether the purchase
                    // counts as in-app.
                    boolean isInappProduct = (mSkuDetails.get(purchaseProductId).getType().equals(BillingClient.SkuType.INAPP));
                    boolean isNonConsumpProduct = isNonConsumpProduct(purchaseProductId);
                    // In-app and not in the non-consumable list: consume. A test-cancel entry for
                    // the current uid: consume even a non-consumable. Anything else, including
                    // subscriptions: acknowledge.
                    if (isInappProduct && (!isNonConsumpProduct)) {
                        consumeInApp(purchase, json, throughCargo);
                    } else if (isTestNonConsumpCancelProduct(purchaseProductId)) {
                        consumeInApp(purchase, json, throughCargo);
                    } else {
                        consumeSubscription(purchase, json, throughCargo);
                    }
                }
            };
            mCGPayment.addThreadPool(run);
        } else {
            CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getSku(), throughCargo);
            CGError error = CGError.GoogleBillingClientIsNull;
            error.setPaymentError(paymentError);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .module(CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .className(LOG_TAG)
                    .methodName("consumePurchase")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .errorCode(error.getErrCode())
                    .logs("consumePurchase failed:" + error.toJsonString())
                    .build());
            sendFailParams("payment_consume_fail", productId, throughCargo, clickId, getClickType(clickId), error, mRequestId);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendFailParams("payment_buy_fail", productId, throughCargo, clickId, getClickType(clickId), error, mRequestId);
        }
    }

    /**
     * Acknowledges subscriptions and non-consumables so that they stay owned. Only PURCHASED
     * purchases that are not yet acknowledged are sent; any other purchase produces no callback
     * and no cleanup.
     */
    private void consumeSubscription(final Purchase purchase, final JSONObject json, final String throughCargo) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .module(CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("consumeSubscription")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeSubscription:" + purchase.getSku())
                .build());
        final String productId = purchase.getSku();
        final String clickId = getClickId(productId);
        final CGPayment.PaymentClickType clickType = getClickType(clickId);
        final String purchaseToken = purchase.getPurchaseToken();
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (BillingClient.BillingResponseCode.OK == responseCode) {
                            sendProcessParams("payment_consume_success", productId, throughCargo, "", clickId, clickType, mRequestId);
                            // Unlike consumeInApp, success goes to the game without comparing the
                            // account id, and the DB cargo rows for the SKU are kept.
                            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASESUCCESS, productId, throughCargo);
                            sendProcessParams("payment_buy_success", productId, throughCargo, "", clickId, clickType, mRequestId);
                            try {
                                json.put("type", "googleiap");
                                SkuDetails details = mSkuDetails.get(purchase.getSku());
                                json.put("title", details.getTitle());
                                json.put("product_type", details.getType());
                                if (null != mCGPayment)
                                    mCGPayment.sendBiPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, json, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //添加facebook 打点支付日志
                            if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getSku())) {
                                if (isSendFbPurchaseLog(json)) {
                                    sendPurchaseLogToFacebook(productId);
                                } else {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                            .module(CGNormalReportLog.PAYMENT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .className(LOG_TAG)
                                            .methodName("consumeSubscription")
                                            .eTag("payment-system-to-sdk-callback-buy")
                                            .eventParams(purchase.toString())
                                            .logs(String.format("facebook LogPurchase not send sku:%s", productId))
                                            .build());
                                }
                            }

                            deleteClickId(productId);
                            // 删除掉 订单
                            if (null != mPurchaseingList && mPurchaseingList.size() > 0) {
                                mPurchaseingList.remove(purchaseToken);
                            }
                            if (null != mUnfinishedProds && mUnfinishedProds.containsKey(productId)) {
                                mUnfinishedProds.remove(productId);
                            }

                            // 错误计数器
                            if (null != mResendCounter && mResendCounter.containsKey(purchase)) {
                                mResendCounter.remove(purchase);
                            }

                        } else {
                            CGError error = CGError.GoogleBillingConsumeForSub;
                            String debugMessage = billingResult.getDebugMessage();
                            error.setExtra(String.format("consume fail,code:%d,msg:%s", responseCode, TextUtils.isEmpty(debugMessage) ? "" : debugMessage));
                            error.setPaymentError(new CGError.PaymentError(purchase.getSku(), throughCargo));
                            //发送失败打点
                            sendFailParams("payment_consume_fail", productId, throughCargo, clickId, clickType, error, mRequestId);
                            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                            sendFailParams("payment_buy_fail", productId, throughCargo, clickId, clickType, error, mRequestId);
                            logDetailHint(responseCode);
                        }
                    }
                });
            }
        }
    }

    /**
     * Always replaces the static client, ending a connected one first, then connects.
     */
    final void createBillingClient(Activity activity) {
        if (null != billingClient && billingClient.isReady()) {
            billingClient.endConnection();
        }
        // enablePendingPurchases must be called before build; the billing library refuses to build
        // a client without it.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        connectedGoogleService();
    }

    /**
     * Creates and stores a click id only when the product has no unfinished purchase; otherwise,
     * or when mUnfinishedProds is null, it returns "".
     */
    private String createClickId(String productId) {
        String clickId = "";
        if (null != mUnfinishedProds && !mUnfinishedProds.containsKey(productId)) {
            clickId = DeviceUtils.createUuid();
            // The click id is kept in local storage under the product id, so it survives until
            // deleteClickId or the next buy of that product.
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), productId, clickId);
        }
        return clickId;
    }

    private void deleteClickId(String productId) {
        if (productId != null) {
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), productId);
        }
    }

    private String getClickId(String productId) {
        // Returns "" when no click id is stored for the product.
        return LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), productId, "");
    }

    /**
     * A missing click id marks the order as unknown: for example a purchase found during a scan
     * and not started by buy in this flow.
     */
    private CGPayment.PaymentClickType getClickType(String clickId) {
        if (TextUtils.isEmpty(clickId)) {
            return CGPayment.PaymentClickType.unknown;
        }

        return CGPayment.PaymentClickType.normal;
    }

    public static CGGoogleiabHelper getInstance() {
        return instance;
    }

    /**
     * Returns the owned purchase recorded for the SKU, or null when there is none or the map does
     * not exist yet.
     */
    private Purchase getUnfinishedDetails(String productId) {
        Purchase purchaseItem = null;
        if (null != mUnfinishedProds && mUnfinishedProds.containsKey(productId)) {
            purchaseItem = mUnfinishedProds.get(productId);
        }
        return purchaseItem;
    }

    /**
     * Linear search by exact id; a null or empty list means that no product is non-consumable.
     */
    private boolean isNonConsumpProduct(String productId) {
        if (null != mNonConsumpProductIdsFormGame && mNonConsumpProductIdsFormGame.size() > 0) {
            for (String str : mNonConsumpProductIdsFormGame) {
                if (str.equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides whether a verified order is logged to facebook: non-test orders always are, and test
     * orders only for whitelisted uids.
     */
    private boolean isSendFbPurchaseLog(JSONObject json) {
        boolean isTestState = false;
        boolean isSend = false;

        if (json.has("is_test")) {
            try {
                // is_test equal to 1 marks a test order; a value that cannot be read as an int
                // leaves the order counted as non-test.
                isTestState = json.getInt("is_test") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!isTestState) {
            isSend = true;
        } else {
            UserInfo info = ContextUtils.getCurrentUser();
            String uid = info == null ? "" : info.getUid();
            if (null == mFbLogPurchaseTestList) {
                return false;
            }
            // The whitelist is kept as JSON text, so the uid is wrapped in quotes before the
            // substring check: with white_list ["u1","u2"], uid u1 matches "\"u1\"" while uid u
            // matches nothing.
            if (mFbLogPurchaseTestList.contains(String.format("\"%s\"", uid))) {
                isSend = true;
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .className(LOG_TAG)
                        .module(CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("isSendFbPurchaseLog")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .eventParams(json.toString())
                        .logs(String.format("facebook LogPurchase send in the test list uid:%s", uid))
                        .build());
            }
        }

        return isSend;
    }

    // 列表项格式为 "uid=productId"
    private boolean isTestNonConsumpCancelProduct(String productId) {
        if (null != mTestNonConsumeCannelList && mTestNonConsumeCannelList.size() > 0) {
            String uid = ContextUtils.getCurrentUser().getUid();
            // Only entries whose uid part equals the current uid count: "u1=gem" matches productId
            // gem for user u1 and for no other user.
            for (String testStr : mTestNonConsumeCannelList) {
                String[] testSkuArray = testStr.split("=");
                if (testSkuArray[0].equals(uid)) {
                    if (testSkuArray[1].equals(productId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns a billing response code into a readable hint and logs it locally; OK produces nothing.
     */
    private void logDetailHint(int responseCode) {
        if (responseCode == BillingClient.BillingResponseCode.OK) return;

        String errorReason;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                errorReason = "\n the request has reached the maximum timeout before Google Play responds.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorReason = "requested feature is not supported by Play Store on the current device, \n" +
                        "please try to update google service";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errorReason = "play store service is not connected now,  \n it could Play Store have been updated " +
                        "in the background while your app was still running, please try again later.";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errorReason = "user pressed back or canceled a dialog";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                errorReason = "\n an error occurs in relation to the devices network connectivity, please check your device.";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errorReason = "\n the version for the Billing API is not supported for the requested type " +
                        " or the user is not eligible for in-app billing.";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errorReason = "the user attempts to purchases a product that is not available for purchase,\n" +
                        "please checkthe if product ID in your REQUEST_PURCHASE request is misspelled,\n" +
                        "or the product is not published in the application's product list";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errorReason = "the user are trying to send in-app billing request, \n" +
                        "but the application is not yet in its listing announcement com.Android.Vending.BILLING permissions.\n" +
                        "Or the application was not signed correctly, or that user sent a malformed request, \n" +
                        "such as a request that lacks a Bundle key or that uses an unrecognized request type";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                errorReason = "an error occurs during the API action being executed, \n" +
                        "if you try to buy an item yourself, which Google Wallet does not allow.";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                errorReason = "the user attempts to purchases an item that they already own,\n" +
                        "please try restart the game to get the item";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errorReason = "the user attempts to consume an item that they do not currently own，\n" +
                        "please check if there are unfinished orders.";
                break;
            default:
                errorReason = "unknown error";
                break;
        }

        // Produces "google pay error hint! error code: <code> ， error reason: <hint>", with
        // unknown codes shown as "unknown error".
        String logContent = new StringBuilder().append("google pay error hint! ").
                append("error code: ").append(responseCode).
                append(" ， ").
                append("error reason: ").append(errorReason).toString();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .logs(logContent)
                .build());
    }

    // 优先取购买时带上的 profile id，其次取数据库中按 token、按 sku 记录的透传参数
    private String obtainThroughCargo(Purchase purchaseObj) {
        String productId = purchaseObj.getSku();
        String purchaseToken = purchaseObj.getPurchaseToken();
        // The static value from the latest buy is the last fallback.
        String cargo = throughCargo;
        String profileId = purchaseObj.getAccountIdentifiers().getObfuscatedProfileId();

        // The profile id is set only when buy passed a cargo shorter than 64 characters, so it
        // comes first.
        if (!TextUtils.isEmpty(profileId)) return profileId;

        List<PayThroughCargo> listPayThroughCargos = CGDBInstance.getInstance().getThroughCargoByPurchaseToken(purchaseToken);

        PayThroughCargo payThroughCargo = null;

        // A row linked to this purchase token wins; otherwise the first row stored for the SKU is
        // used.
        if (null != listPayThroughCargos && listPayThroughCargos.size() > 0) {
            payThroughCargo = listPayThroughCargos.get(0);
        } else {
            listPayThroughCargos = CGDBInstance.getInstance().getThroughCargoBySKU(productId);
            if (null != listPayThroughCargos && listPayThroughCargos.size() > 0) {
                payThroughCargo = listPayThroughCargos.get(0);
            }
        }
        if (null != payThroughCargo) {
            cargo = payThroughCargo.getThrough_cargo();
        }
        return cargo;
    }

    /**
     * Reports that Play services are unusable. The resolution dialog is shown only when the config
     * allows it and the error can be resolved by the user, and the reported error changes in that
     * case.
     */
    final void popGoogleServiceUnableError(Activity activity, GoogleApiAvailability apiAvailability, int errorCode) {
        CGError error = CGError.DeviceUnSupportGoogleService;
        if (mIsTryingStartGoogleService && apiAvailability.isUserResolvableError(errorCode)) {
            apiAvailability.getErrorDialog(activity, errorCode, 2404).show();
            error = CGError.GoogleServiceUnavailableToPurchase;
        }
        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .className(LOG_TAG)
                .errorCode(error.getErrCode())
                .logs("google service is not availability:" + error.toJsonString())
                .build());
    }

    /**
     * Queries details for every game product id as one SKU type. The reply fills mSkuDetails and
     * mProductIds and may complete init.
     */
    private void requestDetailFromType(final List<String> products, final String skuType) {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(products).setType(skuType);
        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                if (BillingClient.BillingResponseCode.OK == responseCode && null != skuDetailsList) {
                    if (null == mSkuDetails) {
                        // The map is usually created by startHelper already; this covers a reply
                        // that arrives while it is null.
                        mSkuDetails = new HashMap<String, SkuDetails>(mProductIdsFormGame.size() + 1);
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .module(CGNormalReportLog.PAYMENT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("requestDetailFromType")
                            .className(LOG_TAG)
                            .eTag("payment-system-to-sdk-callback-buy")
                            .eventParams(mProductIdsFormGame.toString())
                            .currentState("success")
                            .logs(String.format("Retrieved %s products information, responseCode %d\n " +
                                            " count: %s",
                                    skuType.equals(BillingClient.SkuType.INAPP) ? "in-app" : "subscription",
                                    responseCode, skuDetailsList.size()))
                            .build());
                    // 商品币种不在白名单内时，不允许购买
                    if (null != mCurrencyWhiteList && mCurrencyWhiteList.size() > 0 && null != skuDetailsList && skuDetailsList.size() > 0) {
                        String marketCurrencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                        if (!mCurrencyWhiteList.contains(marketCurrencyCode)) {
                            mIsInValideCount = false;
                        }
                    }
                    // Both SKU types are queried with the same ids, so each product usually
                    // appears in only one of the two replies; a later reply overwrites an equal
                    // SKU key.
                    for (SkuDetails details : skuDetailsList) {
                        mSkuDetails.put(details.getSku(), details);

                        try {
                            JSONObject json = new JSONObject(details.getOriginalJson());
                            mProductIds.put(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Both queries must succeed: the INAPP reply brings the counter to 1 and the
                    // SUBS reply to 2, which reports success with all detail JSON and starts a
                    // fresh counter for the next start.
                    if (mAtomicIntegerInit.incrementAndGet() >= 2) {
                        // inapp 和 subs 都返回后才通知完成初始化
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITSUCCESS, mProductIds);
                        mAtomicIntegerInit = new AtomicInteger(0);
                    }
                    // The scan runs once per successful reply, so each SKU type is checked right
                    // after its own details arrive.
                    UserInfo user = ContextUtils.getCurrentUser();
                    if (isAutoCompleteUnfinishOrder && null != user) {
                        checkOngoingPurchases(skuType, false);
                    }
                } else {
                    // Any non-OK code, or a null list, reports InitGoogleIabFailed with the code
                    // and debug message as extra.
                    String debugMessage = billingResult.getDebugMessage();
                    CGError error = CGError.InitGoogleIabFailed;
                    error.setExtra(String.format("request sdkDetails error,responseCode:%d,debugmessage:%s", responseCode, TextUtils.isEmpty(debugMessage) ? "null" : debugMessage));

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .module(CGNormalReportLog.PAYMENT_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("requestDetailFromType")
                            .eTag("payment-system-to-sdk-callback-buy")
                            .errorCode(error.getErrCode())
                            .className(LOG_TAG)
                            .eventParams(skuDetailsList != null ? skuDetailsList.toString() : "")
                            .logs(error.toJsonString())
                            .build());
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
                    logDetailHint(responseCode);
                }
            }
        });

    }

    /**
     * Starts both detail queries after checking that the game gave products and that the client is
     * ready.
     */
    private void requestSKUDetails() {
        final CGError error;
        if (null != mProductIdsFormGame && mProductIdsFormGame.size() > 0) {
            if (null != billingClient && billingClient.isReady()) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        // The JSON array is reset inside the task so that both replies append to
                        // the same new array.
                        mProductIds = new JSONArray();

                        requestDetailFromType(mProductIdsFormGame, BillingClient.SkuType.INAPP);
                        requestDetailFromType(mProductIdsFormGame, BillingClient.SkuType.SUBS);
                    }
                };
                mCGPayment.addThreadPool(run);
            } else {
                error = CGError.GoogleBillingClientIsNull;
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .module(CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("requestSKUDetails")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .errorCode(error.getErrCode())
                        .className(LOG_TAG)
                        .eventParams(mProductIdsFormGame.toString())
                        .logs(error.toJsonString())
                        .build());
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            }
        } else {
            error = CGError.GoogleBillingProductListIsNullFormGame;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .module(CGNormalReportLog.PAYMENT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("requestSKUDetails")
                    .className(LOG_TAG)
                    .eTag("payment-system-to-sdk-callback-buy")
                    .errorCode(error.getErrCode())
                    .logs(error.toJsonString())
                    .build());
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
        }
    }

    /**
     * Clears isDeducted after a scan. Without non-consumables it clears at once; otherwise the
     * first pass brings deductCount to 1 and the second to 2, which clears the flag and sets the
     * count back to 0.
     */
    private void resetDeductionState() {
        if (!isDeducted) return;
        if (null == mNonConsumpProductIdsFormGame || mNonConsumpProductIdsFormGame.size() < 0) {
            isDeducted = false;
            return;
        }
        // inapp 和 subs 都查询过后再重置
        if (deductCount.incrementAndGet() >= 2) {
            isDeducted = false;
            deductCount.getAndSet(0);
        }
    }

    /**
     * Every report in this class goes out through the RUM channel for payments.
     */
    private void sendEvent(String event) {
        CGRum.getInstance().sendEventAction(event, RumChannel.Payment);
    }

    /**
     * Reports a failed payment step. Optional fields are added only when present, and the amount
     * is derived from the price in micros.
     */
    private void sendFailParams(String eventId, String productId, String throughCargo, String clickId, CGPayment.PaymentClickType clickType, CGError error, String cgRequestId) {
        CGPaymentReportLog.Builder reportLog = new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .paymentAppId(mPaymentAppId)
                .className(LOG_TAG)
                .path(eventId)
                .productId(productId)
                .throughCargo(throughCargo)
                .errorCode(error.getErrCode())
                .errorMsg(error.toJsonString());

        if (!TextUtils.isEmpty(clickId)) {
            reportLog.clickId(clickId);
        }
        if (null != clickType) {
            reportLog.clickType(clickType.name());
        }
        if (!TextUtils.isEmpty(cgRequestId)) {
            reportLog.cgRequestId(cgRequestId);
        }
        if (mSkuDetails.containsKey(productId)) {
            // getPriceAmountMicros is in millionths, so 990000 becomes "0.99".
            String amount = String.valueOf(Double.valueOf(mSkuDetails.get(productId).getPriceAmountMicros()) / 1000000);
            String currencyCode = mSkuDetails.get(productId).getPriceCurrencyCode();
            reportLog.amount(amount);
            reportLog.currencyCode(currencyCode);
        }
        // Transaction id, creation time and state come from the unfinished purchase of this SKU
        // when there is one.
        Purchase purchaseItem = getUnfinishedDetails(productId);
        if (null != purchaseItem) {
            reportLog.created(purchaseItem.getPurchaseTime())
                    .transactionId(purchaseItem.getOrderId())
                    .state(purchaseItem.getPurchaseState());
        }
        sendEvent(reportLog.build().getParamsJson());
    }

    /**
     * Reports a successful payment step with the same fields as sendFailParams plus an optional
     * server id.
     */
    private void sendProcessParams(String eventId, String productId, String throughCargo, String serverId, String clickId, CGPayment.PaymentClickType clickType, String cgRequestId) {
        CGPaymentReportLog.Builder reportLog = new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .paymentAppId(mPaymentAppId)
                .className(LOG_TAG)
                .path(eventId)
                .productId(productId)
                .throughCargo(throughCargo);
        if (!TextUtils.isEmpty(serverId)) {
            reportLog.serverId(serverId);
        }
        if (!TextUtils.isEmpty(clickId)) {
            reportLog.clickId(clickId);
        }
        if (null != clickType) {
            reportLog.clickType(clickType.name());
        }
        if (!TextUtils.isEmpty(cgRequestId)) {
            reportLog.cgRequestId(cgRequestId);
        }
        if (mSkuDetails.containsKey(productId)) {
            String amount = String.valueOf(Double.valueOf(mSkuDetails.get(productId).getPriceAmountMicros()) / 1000000);
            String currencyCode = mSkuDetails.get(productId).getPriceCurrencyCode();
            reportLog.amount(amount);
            reportLog.currencyCode(currencyCode);
        }
        Purchase purchaseItem = getUnfinishedDetails(productId);
        if (null != purchaseItem) {
            reportLog.created(purchaseItem.getPurchaseTime())
                    .transactionId(purchaseItem.getOrderId())
                    .state(purchaseItem.getPurchaseState());
        }
        sendEvent(reportLog.build().getParamsJson());
    }

    /**
     * Sends the price of a verified purchase to facebook's logPurchase through reflection, so the
     * payment module still runs when the class is absent; any failure is only logged.
     */
    private void sendPurchaseLogToFacebook(String productId) {
        SkuDetails details = mSkuDetails.get(productId);
        if (null == details) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .className(LOG_TAG)
                    .methodName("sendPurchaseLogToFacebook")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(productId)
                    .logs(String.format("sdkdetails list not has %s detail", productId))
                    .build());
            return;
        }
        String priceAmount = String.valueOf(Double.valueOf(details.getPriceAmountMicros()) / 1000000);
        String priceCurrencyCode = details.getPriceCurrencyCode();

        try {
            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.social.facebook.CGFacebookHelper", "logPurchase", new Class[]{String.class, String.class, HashMap.class}, new Object[]{priceAmount, priceCurrencyCode, new HashMap()});

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .className(LOG_TAG)
                    .methodName("sendPurchaseLogToFacebook")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(productId)
                    .logs(String.format("%s detail, amount:%s, currency:%s ", productId, priceAmount, priceCurrencyCode))
                    .build());

        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .className(LOG_TAG)
                    .methodName("sendPurchaseLogToFacebook")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(productId)
                    .logs(String.format("CGFacebookHelper module not support(%s)", e.fillInStackTrace()))
                    .build());
        }
    }

    /**
     * 把订单送到支付服务器校验，校验失败时重发，最多 RESEND_TIME 次。
     */
    private void sendRequest(final Purchase purchase, final boolean consumeAfterVerify) {
        // The count is taken before this attempt is recorded: 0 on the first call, then 1 and 2 on
        // the resends.
        int resendCount;
        if (mResendCounter.containsKey(purchase)) {
            resendCount = mResendCounter.get(purchase).intValue();
        } else {
            resendCount = 0;
        }
        final UserInfo currentUser = ContextUtils.getCurrentUser();
        final String purchaseThroughCargo = obtainThroughCargo(purchase);
        final String productId = purchase.getSku();
        final String clickId = getClickId(productId);
        final CGPayment.PaymentClickType clickType = getClickType(clickId);
        final CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getSku(), purchaseThroughCargo);
        // Every attempt gets a new request id; a server reply may replace it with its own.
        mRequestId = DeviceUtils.createUuid();
        // The attempt is counted before any check, including the early return just below.
        mResendCounter.put(purchase, resendCount + 1);
        String signature = purchase.getSignature();
        String originalJson = purchase.getOriginalJson();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequest signedData:" + originalJson);
        if (!TextUtils.isEmpty(originalJson)) {
            // originalJson is parsed with Gson to read purchaseState.
            JsonObject purchaseJson = JsonParser.parseString(originalJson).getAsJsonObject();
            // 扣款中的订单不送校验
            if (purchaseJson.has("purchaseState") && 4 == purchaseJson.get("purchaseState").getAsInt()) {
                CGError error = CGError.GoogleIabDebiting;
                error.setPaymentError(paymentError);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .module(CGNormalReportLog.PAYMENT_MODULE)
                        .className(LOG_TAG)
                        .methodName("sendRequest")
                        .eTag("payment-server-to-sdk-callback-buy")
                        .errorCode(error.getErrCode())
                        .logs(String.format("Send request failed:%s ,current uid:%s", error.toJsonString(),
                                currentUser != null ? currentUser.getUid() : "null"))
                        .build());
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                return;
            }
        }

        // 优先使用购买时记录的 server id
        String requestServerId = mRequestServerId;
        List<PayThroughCargo> cargoList = CGDBInstance.getInstance().getThroughCargoByPurchaseToken(purchase.getPurchaseToken());
        if (cargoList != null && cargoList.size() > 0) {
            PayThroughCargo cargo = cargoList.get(0);
            if (!TextUtils.isEmpty(cargo.getServer_id())) {
                requestServerId = cargo.getServer_id();
            }
        } else {
            cargoList = CGDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
            if (cargoList != null && cargoList.size() > 0) {
                PayThroughCargo cargo = cargoList.get(0);
                if (!TextUtils.isEmpty(cargo.getServer_id())) {
                    requestServerId = cargo.getServer_id();
                }
            }
        }

        sendProcessParams("payment_verification_start", productId, purchaseThroughCargo, "", clickId, clickType, mRequestId);
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sendRequest throughcargo:" + purchaseThroughCargo);
        // After three attempts the purchase is reported as failed and its counter is removed, so a
        // later scan starts again from 0.
        if (resendCount == RESEND_TIME) {
            CGError error = CGError.FailedToConnectPaymentServer;
            error.setPaymentError(paymentError);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .module(CGNormalReportLog.PAYMENT_MODULE)
                    .className(LOG_TAG)
                    .methodName("sendRequest")
                    .eTag("payment-server-to-sdk-callback-buy")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Send request failed:%s ,current uid:%s", error.toJsonString(),
                            currentUser != null ? currentUser.getUid() : "null"))
                    .build());
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendFailParams("payment_buy_fail", productId, purchaseThroughCargo, clickId, clickType, error, mRequestId);
            if (null != mResendCounter && mResendCounter.containsKey(purchase)) {
                mResendCounter.remove(purchase);
            }
            return;
        }

        // The uid sent is the account id on the purchase, falling back to the current user when
        // the purchase has none.
        String fpid = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        final HashMap params = new HashMap<>();
        params.put("appid", mPaymentAppId);
        params.put("uid", TextUtils.isEmpty(fpid) ? ContextUtils.getCurrentUser().getUid() : fpid);
        params.put("product_id", productId);
        params.put("cg_request_id", mRequestId);
        params.put("signature", signature);
        params.put("signed_data", originalJson);
        // createBaseDateToBiPayment returns an empty object when details are missing, so bi_data
        // may be "{}".
        params.put("bi_data", createBaseDateToBiPayment(purchase.getSku(), null).toString());
        if (!TextUtils.isEmpty(purchaseThroughCargo)) {
            params.put("through_cargo", purchaseThroughCargo);
        }
        if (!TextUtils.isEmpty(mGooglePublisher)) {
            params.put("google_publisher", mGooglePublisher);
        }
        if (!TextUtils.isEmpty(requestServerId)) {
            params.put("appservid", requestServerId);
        }
        params.put("service_name", "google-iab-request");
        if (mSkuDetails.containsKey(productId)) {
            params.put("amount", String.valueOf(Double.valueOf(mSkuDetails.get(productId).getPriceAmountMicros()) / 1000000));
            params.put("currency_code", mSkuDetails.get(productId).getPriceCurrencyCode());
        }
        params.put("click_id", clickId);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .module(CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("sendRequest")
                .eTag("payment-server-to-sdk-callback-buy")
                .logs("Buy sendRequest parameters = " + params.toString())
                .build());

        // 有备用地址时，主备地址交替使用
        if (TextUtils.isEmpty(mPaymentBackUpServerUrl)) {
            mIsUsePaymentUrl = false;
        } else {
            mIsUsePaymentUrl = !mIsUsePaymentUrl;
        }
        if (TextUtils.isEmpty(mPaymentServerUrl)) {
            mPaymentServerUrl = LocalStorageUtils.retrieve(ContextUtils.getActiveContext(), "payment_server_url", null);
        }
        String requestUrl = mIsUsePaymentUrl ? mPaymentBackUpServerUrl : mPaymentServerUrl;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply whose data object or cg_request_id is missing throws JSONException here,
                // which the catch below treats like a failed request and resends.
                try {
                    if (response != null) {
                        JSONObject data = response.getJSONObject("data");
                        if (data != null && !TextUtils.isEmpty(data.getString("cg_request_id"))) {
                            mRequestId = data.getString("cg_request_id");
                        }
                    }
                    // Status 1 means the server accepted the purchase.
                    if (response.getInt("status") == 1) {
                        JSONObject data = response.getJSONObject("data");
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .module(CGNormalReportLog.PAYMENT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .currentState("success")
                                .logs("Request sent, try to consume purchase" + data.toString())
                                .build());
                        sendProcessParams("payment_verification_success", productId, purchaseThroughCargo, "", clickId, clickType, mRequestId);
                        // consumeAfterVerify is false for paymentServerApi, which only verifies.
                        if (consumeAfterVerify) {
                            consumePurchase(purchase, data, purchaseThroughCargo);
                        }
                    } else {
                        CGError error = CGError.UnsuccessfulPaymentResponsedata;
                        error.setPaymentError(paymentError);
                        if (response != null) {
                            error.setExtra(response.toString());
                        }
                        sendFailParams("payment_verification_fail", productId, purchaseThroughCargo, clickId, clickType, error, mRequestId);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .module(CGNormalReportLog.PAYMENT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .errorCode(error.getErrCode())
                                .logs(String.format("Google iab Failed to send request from dd payment server ,response:%s--sku:%s--orderid:%s---through_cargo:%s --- uid:%s",
                                        response != null ? response.toString() : "null",
                                        purchase.getSku(),
                                        purchase.getOrderId(),
                                        purchaseThroughCargo,
                                        currentUser != null ? currentUser.getUid() : "null"))
                                .build());
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                        sendFailParams("payment_buy_fail", productId, purchaseThroughCargo, clickId, clickType, error, mRequestId);
                    }
                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .module(CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .eventParams(params.toString())
                            .logs("Send request failed, try to re-send")
                            .build());
                    e.printStackTrace();
                    sendFailParams("payment_verification_fail", productId, purchaseThroughCargo, clickId, clickType, CGError.FailedToParsePaymentResponse, mRequestId);
                    sendRequest(purchase, consumeAfterVerify);
                }
            }
        };
        // Transport and HTTP errors log the body or the error text, then resend through the same
        // counter.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                if (volleyError.networkResponse != null) {
                    try {
                        String message = new String(volleyError.networkResponse.data, "UTF-8");
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .module(CGNormalReportLog.PAYMENT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .logs(String.format("Send request failed, try to re-send\n, statusCode:%d, message:%s",
                                        volleyError.networkResponse.statusCode, message))
                                .build());
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .module(CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .eventParams(params.toString())
                            .logs(String.format("Send request failed, try to re-send\n, message:%s", volleyError.toString()))
                            .build());
                }
                sendFailParams("payment_verification_fail", productId, purchaseThroughCargo, clickId, clickType, CGError.UnsuccessfulPaymentResponsedata, mRequestId);
                sendRequest(purchase, consumeAfterVerify);
            }
        };
        // The request is authenticated with a V3 signature over the same params and queued through
        // Volley.
        CGJsonRequest request = new CGJsonRequest(requestUrl, params, responseListener, errorListener);
        request.setAuth(ContextUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

    /**
     * Rebuilds mUnfinishedProds from the client's owned INAPP and SUBS purchases; with no client
     * the map stays empty.
     */
    private void updateUnfinishedDetails() {
        if (null == mUnfinishedProds) {
            mUnfinishedProds = new HashMap<>();
        } else {
            mUnfinishedProds.clear();
        }
        if (null == billingClient) {
            return;
        }
        String[] skuTypes = {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS};
        for (String skuType : skuTypes) {
            List<Purchase> purchaseList = billingClient.queryPurchases(skuType).getPurchasesList();
            if (purchaseList != null && purchaseList.size() > 0) {
                for (Purchase purchase : purchaseList) {
                    mUnfinishedProds.put(purchase.getSku(), purchase);
                }
            }
        }
    }

    /**
     * Two-argument form for the game API; it buys without a server id.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void buy(String productId, String theThroughCargo) {
        buy(productId, null, theThroughCargo);
    }

    /**
     * Validates the buy request, stores the cargo and launches the billing flow. Every failure is
     * reported to the game with a PaymentError, and most failures also reset buyCount.
     */
    public void buy(final String productId, final String serverId, final String theThroughCargo) {
        CGError.PaymentError paymentError = new CGError.PaymentError(productId, theThroughCargo);
        if (TextUtils.isEmpty(mUid)) {
            CGError error = CGError.UnsuccessfulPaymentUnLogin;
            error.setPaymentError(paymentError);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            return;
        }
        // 10 秒内的重复购买直接拒绝
        if (buyCount.incrementAndGet() > 1 && (System.nanoTime() - buyTime) / 1000000000L < 10L) {
            sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, "", CGPayment.PaymentClickType.duplicate, "");
            CGError error = CGError.ProductInPurchase;
            error.setPaymentError(paymentError);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendFailParams("payment_buy_fail", productId, theThroughCargo, "", CGPayment.PaymentClickType.duplicate, CGError.ProductInPurchase, "");
            return;
        }
        buyTime = System.nanoTime();
        // The owned-purchase list is refreshed first, so that the check below sees purchases made
        // outside this session.
        updateUnfinishedDetails();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .module(CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("buy")
                .eTag("payment-call-buy")
                .className(LOG_TAG)
                .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, theThroughCargo))
                .logs(String.format("buy with productId = %s serverId = %s  throughCargo = %s", productId, serverId, theThroughCargo))
                .build());
        // A SKU that still has an owned purchase cannot be bought again until that purchase is
        // consumed or acknowledged.
        if (getUnfinishedDetails(productId) != null) {
            sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, "", CGPayment.PaymentClickType.purchased, "");
            CGError error = CGError.ProductHasPurchase;
            error.setPaymentError(paymentError);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            buyCount.getAndSet(0);
            sendFailParams("payment_buy_fail", productId, theThroughCargo, "", CGPayment.PaymentClickType.purchased, CGError.ProductHasPurchase, "");
            return;
        }
        // An old click id is removed so that the launch step below creates a new one.
        if (!TextUtils.isEmpty(getClickId(productId))) {
            deleteClickId(productId);
        }
        UserInfo currentUser = ContextUtils.getCurrentUser();
        // An empty details map means that init never completed; that case falls to
        // InitGoogleIabFailed at the end.
        if (null != mSkuDetails && !mSkuDetails.isEmpty()) {
            if (currentUser == null) {
                CGError error = CGError.UnsuccessfulPaymentUnLogin;
                error.setPaymentError(paymentError);
                sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, "", CGPayment.PaymentClickType.error, "");
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                sendFailParams("payment_buy_fail", productId, theThroughCargo, "", CGPayment.PaymentClickType.error, error, "");
                buyCount.getAndSet(0);
                return;
            }
            if (null != billingClient && billingClient.isReady()) {
                if (!mIsInValideCount) {
                    CGError error = CGError.UnsuccessfulPaymentCurrencyUnAvailable;
                    error.setPaymentError(paymentError);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .className(LOG_TAG)
                            .module(CGNormalReportLog.PAYMENT_MODULE)
                            .methodName("buy")
                            .eTag("payment-sdk-to-game-callback-buy")
                            .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, theThroughCargo))
                            .errorCode(error.getErrCode())
                            .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),
                                    currentUser != null ? currentUser.getUid() : "null"))
                            .build());
                    sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, "", CGPayment.PaymentClickType.error, "");
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                    buyCount.getAndSet(0);
                    sendFailParams("payment_buy_fail", productId, theThroughCargo, "", CGPayment.PaymentClickType.error, error, "");
                    return;
                }
                if (!mHelperStarted) {
                    CGError error = CGError.GoogleIabFailedToBuy;
                    error.setPaymentError(paymentError);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .className(LOG_TAG)
                            .module(CGNormalReportLog.PAYMENT_MODULE)
                            .methodName("buy")
                            .eTag("payment-sdk-to-game-callback-buy")
                            .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, theThroughCargo))
                            .errorCode(error.getErrCode())
                            .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),
                                    currentUser != null ? currentUser.getUid() : "null"))
                            .build());
                    sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, "", CGPayment.PaymentClickType.error, "");
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                    buyCount.getAndSet(0);
                    sendFailParams("payment_buy_fail", productId, theThroughCargo, "", CGPayment.PaymentClickType.error, error, "");
                    return;
                }
                if (null != mSkuDetails && mSkuDetails.size() > 0) {
                    if (mSkuDetails.get(productId) == null) {
                        CGError error = CGError.GoogleBillingBuyingSKUNotInDetailList;
                        error.setPaymentError(paymentError);
                        error.setExtra("request productid is not in productids,please check productid params");
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .className(LOG_TAG)
                                .module(CGNormalReportLog.PAYMENT_MODULE)
                                .methodName("buy")
                                .eTag("payment-sdk-to-game-callback-buy")
                                .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, theThroughCargo))
                                .errorCode(error.getErrCode())
                                .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),
                                        currentUser != null ? currentUser.getUid() : "null"))
                                .build());
                        sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, "", CGPayment.PaymentClickType.error, "");
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                        buyCount.getAndSet(0);
                        sendFailParams("payment_buy_fail", productId, theThroughCargo, "", CGPayment.PaymentClickType.error, error, "");
                        return;
                    }
                    // These fields are read by onPurchasesUpdated and sendRequest to tie the
                    // billing result back to this buy.
                    mRequestServerId = serverId;
                    mBuyProductid = productId;
                    throughCargo = theThroughCargo;
                    // 透传参数上传到支付服务器
                    if (!TextUtils.isEmpty(theThroughCargo) && theThroughCargo.length() <= CGPayment.THROUGH_CARGO_MAX_SIZE) {
                        if (TextUtils.isEmpty(mPaymentServerUrl)) {
                            mPaymentServerUrl = LocalStorageUtils.retrieve(ContextUtils.getActiveContext(), "payment_server_url", null);
                        }
                        String paymentHost = mPaymentServerUrl.replace("callback/googleplayiap/", "");
                        mCGPayment.upLoadPayload(productId, theThroughCargo, mPaymentAppId, GOOGLE_PROVIDER_ID, paymentHost, serverId);
                    }
                    // Rows for this SKU that have no token yet are replaced with one fresh row
                    // without a token, which onPurchasesUpdated later links to the purchase token.
                    if (!TextUtils.isEmpty(theThroughCargo)) {
                        CGDBInstance.getInstance().deletePayTCByNullToken(productId);
                        PayThroughCargo cargo = new PayThroughCargo();
                        cargo.setSku_id(productId);
                        cargo.setThrough_cargo(theThroughCargo);
                        cargo.setServer_id(mRequestServerId);
                        CGDBInstance.getInstance().addPayThroughCargo(cargo);
                    }
                    mCGPayment.addThreadPool(new Runnable() {
                        @Override
                        public void run() {
                            SkuDetails details = mSkuDetails.get(productId);
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                                    .setSkuDetails(details)
                                    .setObfuscatedAccountId(mUid);
                            // profile id 有长度限制，短的透传参数直接随订单带上
                            if (theThroughCargo != null && theThroughCargo.length() < 64) {
                                flowParamsBuilder.setObfuscatedProfileId(theThroughCargo);
                            }
                            BillingFlowParams flowParams = flowParamsBuilder.build();
                            // With no stored click id, createClickId makes one and stores it, or
                            // returns "" when the SKU is unfinished; when one is already stored, a
                            // fresh unstored UUID is used for this report.
                            String clickId = TextUtils.isEmpty(getClickId(productId))
                                    ? createClickId(productId) : DeviceUtils.createUuid();
                            sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, clickId,
                                    CGPayment.PaymentClickType.normal, "");
                            // The result arrives asynchronously in onPurchasesUpdated.
                            billingClient.launchBillingFlow(ContextUtils.getCurrentActivity(), flowParams);
                        }
                    });
                    return;
                }
                CGError error = CGError.GoogleBillingRequestSKUDetailListIsNull;
                error.setPaymentError(paymentError);
                error.setExtra("request skudetail list is empty");
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .className(LOG_TAG)
                        .module(CGNormalReportLog.PAYMENT_MODULE)
                        .methodName("buy")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, theThroughCargo))
                        .errorCode(error.getErrCode())
                        .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),
                                currentUser != null ? currentUser.getUid() : "null"))
                        .build());
                sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, "", CGPayment.PaymentClickType.error, "");
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                buyCount.getAndSet(0);
                sendFailParams("payment_buy_fail", productId, theThroughCargo, "", CGPayment.PaymentClickType.error, error, "");
                return;
            }
            CGError error = CGError.GoogleBillingClientIsNull;
            error.setPaymentError(paymentError);
            sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, "", CGPayment.PaymentClickType.error, "");
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            buyCount.getAndSet(0);
            sendFailParams("payment_buy_fail", productId, theThroughCargo, "", CGPayment.PaymentClickType.error, error, "");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .module(CGNormalReportLog.PAYMENT_MODULE)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, theThroughCargo))
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),
                            currentUser != null ? currentUser.getUid() : "null"))
                    .build());
            return;
        }
        CGError error = CGError.InitGoogleIabFailed;
        error.setPaymentError(paymentError);
        sendProcessParams("payment_buy_start", productId, theThroughCargo, serverId, "", CGPayment.PaymentClickType.error, "");
        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
        buyCount.getAndSet(0);
        sendFailParams("payment_buy_fail", productId, theThroughCargo, "", CGPayment.PaymentClickType.error, error, "");
    }

    @Override
    public boolean canMakePurchases() {
        // True only after a successful billing setup and once the details map exists, even if the
        // map is still empty.
        return mHelperStarted && mSkuDetails != null;
    }

    @Override
    protected JsonObject createBaseDateToBiPayment(String productId, Object extra) {
        try {
            JsonObject event = new JsonObject();
            if (mSkuDetails == null) {
                return event;
            }
            SkuDetails details = mSkuDetails.get(productId);
            if (details == null) {
                return event;
            }
            event.addProperty("event", "payment");
            event.addProperty("app_id", BiEventQueue.getAppTag());
            event.addProperty("data_version", BiEventQueue.getDataVersion());
            long appLiveTime = SystemUtil.getAppLiveTime();
            // The app live time is used as ts when it is positive; otherwise the wall-clock time.
            event.addProperty("ts", Long.valueOf(appLiveTime <= 0L ? System.currentTimeMillis() : appLiveTime));
            event.addProperty("session_id", ContextUtils.getSessionId());
            UserInfo currentUser = ContextUtils.getCurrentUser();
            String userId = currentUser == null ? null : currentUser.getUid();
            event.addProperty("user_id", userId);
            Activity currentActivity = ContextUtils.getCurrentActivity();
            String gameServerId = currentUser == null ? null : currentUser.getGameServerId();
            String level = currentUser == null ? null : currentUser.getLevel();
            String vipLevel = currentUser == null ? null : currentUser.getVipLevel();
            String gameUserId = currentUser == null ? null : currentUser.getGameUserId();
            String appVersion = DeviceUtils.getGameVersionName(currentActivity) + "."
                    + DeviceUtils.getGameVersionCode(currentActivity);

            JsonObject properties = new JsonObject();
            properties.addProperty("type", "googleiap");
            properties.addProperty("title", details.getTitle());
            properties.addProperty("product_type", details.getType());
            properties.addProperty("iap_product_id", productId);
            properties.addProperty("iap_product_name", details.getTitle());
            properties.addProperty("iap_product_type", details.getType());
            properties.addProperty("payment_processor", "googleiap");
            // The price is converted from micros, so 4990000 becomes "4.99".
            properties.addProperty("amount", String.valueOf(Double.valueOf(details.getPriceAmountMicros()) / 1000000));
            properties.addProperty("currency", details.getPriceCurrencyCode());
            properties.addProperty("android_id", DeviceUtils.getAndroidId(currentActivity));
            properties.addProperty("device", DeviceUtils.getDeviceName());
            properties.addProperty("sdk_version", CGSdk.getSdkVersion());
            properties.addProperty("data_from", "android_phone");
            String accountEmail = LocalStorageUtils.retrieve(currentActivity, "account_email", null);
            if (!TextUtils.isEmpty(accountEmail)) {
                properties.addProperty("email", accountEmail);
            }
            String googlePlayAdId = CGBi.getInstance().getGooglePlayAdId();
            if (!TextUtils.isEmpty(googlePlayAdId)) {
                properties.addProperty("gaid", googlePlayAdId);
            }
            // 用户信息缺失时使用最近一次记录的值
            if (gameServerId != null) {
                properties.addProperty("gameserver_id", gameServerId);
            } else {
                String recentServerId = LocalStorageUtils.retrieve(currentActivity, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (recentServerId != null) {
                    properties.addProperty("gameserver_id", recentServerId);
                }
            }
            if (level != null) {
                properties.addProperty("level", level);
            } else {
                String recentLevel = LocalStorageUtils.retrieve(currentActivity, "CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (recentLevel != null) {
                    properties.addProperty("level", recentLevel);
                }
            }
            if (vipLevel != null) {
                properties.addProperty("vip_level", vipLevel);
            } else {
                String recentVipLevel = LocalStorageUtils.retrieve(currentActivity, "CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if (recentVipLevel != null) {
                    properties.addProperty("vip_level", recentVipLevel);
                }
            }
            properties.addProperty("app_version", appVersion);
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", DeviceUtils.getOsVersion());
            String externalIp = ContextUtils.getExternalIp();
            if (!TextUtils.isEmpty(externalIp)) {
                properties.addProperty("ip", externalIp);
            }
            String gameLanguageCode = CGSdk.getGameLanguageCode();
            properties.addProperty("lang", gameLanguageCode == null ? RuntimeConstantsUtils.getLanguageCode() : gameLanguageCode);
            String installSource = CGBi.getInstance().getInstallSource();
            if (!TextUtils.isEmpty(installSource)) {
                properties.addProperty("install_source", installSource);
            }
            // When CGBi has no install source, the value stored under install_source_network is
            // used.
            if (TextUtils.isEmpty(installSource)) {
                String networkInstallSource = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), "install_source_network", null);
                if (!TextUtils.isEmpty(networkInstallSource)) {
                    properties.addProperty("install_source", networkInstallSource);
                }
            }
            if (!TextUtils.isEmpty(gameUserId)) {
                properties.addProperty("game_user_id", gameUserId);
            }
            properties.addProperty("app_install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));
            long firstInstallTime = SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity());
            // created_ts is stored JSON holding fpid and created_ts: it is used only for the same
            // user, otherwise the first install time, or now when that time is 0 or less; with
            // nothing stored, the first launch time is used.
            String createdTs = LocalStorageUtils.retrieve(currentActivity, "created_ts", "");
            if (!TextUtils.isEmpty(createdTs)) {
                JsonObject createdJson = JsonParser.parseString(createdTs).getAsJsonObject();
                String installTs;
                if (userId != null && userId.equals(createdJson.get("fpid").getAsString())) {
                    installTs = String.valueOf(createdJson.get("created_ts").getAsLong());
                } else if (firstInstallTime <= 0L) {
                    installTs = String.valueOf(System.currentTimeMillis());
                } else {
                    installTs = String.valueOf(firstInstallTime);
                }
                properties.addProperty("install_ts", installTs);
            } else {
                properties.addProperty("install_ts", LocalStorageUtils.getFirstLaunchTs(currentActivity));
            }
            String currentTimeZone = DeviceUtils.getCurrentTimeZone();
            if (currentTimeZone != null) {
                properties.addProperty("time_zone", currentTimeZone);
            }
            properties.addProperty("os_sdk_number", Build.VERSION.SDK_INT);
            properties.addProperty("sha-1", DeviceUtils.getSHA1Signature(currentActivity));
            event.add("properties", properties);
            return event;
        } catch (Exception e) {
            e.fillInStackTrace();
        } catch (Error e) {
            e.fillInStackTrace();
        }
        return new JsonObject();
    }

    @Override
    public synchronized void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION));
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("initialize")
                .logs(String.format("initialize config:%s", config.toString()))
                .build());
        mPaymentAppId = config.getString("payment_app_id");
        mPaymentServerUrl = config.getString("payment_server_url");
        if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            LocalStorageUtils.save(ContextUtils.getActiveContext(), "payment_server_url", mPaymentServerUrl);
        }
        if (config.has("google_publisher")) {
            mGooglePublisher = config.getString("google_publisher");
        }
        if (config.has("currency_white_list")) {
            JSONArray currencyArray = config.getJSONArray("currency_white_list");
            if (currencyArray != null && currencyArray.length() > 0) {
                mCurrencyWhiteList = new ArrayList<>(currencyArray.length());
                for (int i = 0; i < currencyArray.length(); i++) {
                    mCurrencyWhiteList.add(currencyArray.getString(i));
                }
            }
        }
        if (config.has("is_trying_start_googleservice")) {
            mIsTryingStartGoogleService = config.getBoolean("is_trying_start_googleservice");
        }
        if (config.has("is_auto_complete_unfinish_order")) {
            // A config without this key resets the flag to true rather than keeping an earlier
            // value.
            isAutoCompleteUnfinishOrder = config.getBoolean("is_auto_complete_unfinish_order");
        } else {
            isAutoCompleteUnfinishOrder = true;
        }
        if (config.has("test_nonconsume_cannel")) {
            JSONArray testArray = config.getJSONArray("test_nonconsume_cannel");
            mTestNonConsumeCannelList = new ArrayList<>();
            for (int i = 0; i < testArray.length(); i++) {
                mTestNonConsumeCannelList.add(testArray.getString(i));
            }
        }
        if (config.has("payment_server_url_backup")) {
            mPaymentBackUpServerUrl = config.getString("payment_server_url_backup");
        }
        if (config.has("send_facebook_purchase")) {
            mIsFacebookPurchase = config.getBoolean("send_facebook_purchase");
        }
        // Parsed after send_facebook_purchase, so log_purchase.facebook.enable overrides it.
        if (config.has("log_purchase")) {
            JSONObject logPurchase = config.getJSONObject("log_purchase");
            if (logPurchase.has("facebook")) {
                JSONObject facebookConfig = logPurchase.getJSONObject("facebook");
                if (facebookConfig.has("enable")) {
                    mIsFacebookPurchase = facebookConfig.getBoolean("enable");
                }
                if (facebookConfig.has("white_list")) {
                    mFbLogPurchaseTestList = facebookConfig.getJSONArray("white_list").toString();
                }
            }
        }
        helperInitialized = true;
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders() {
        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                // Starts a new result list so that orders from an earlier round are not reported
                // again.
                onGoingOrders = null;
                String skuType = BillingClient.SkuType.SUBS;
                // 先查 subs 再查 inapp，计数器保证查完后才回调一次
                if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() >= 0) {
                    // Any non-null list takes this path: the SUBS pass finds the counter at 0 and
                    // increments it, and the INAPP pass then sees 1 and reports. With no list, the
                    // counter starts at 1 and the single SUBS pass reports.
                    mAtomicInteger = new AtomicInteger(0);
                    checkOngoingPurchases(BillingClient.SkuType.SUBS, true);
                    skuType = BillingClient.SkuType.INAPP;
                } else {
                    mAtomicInteger = new AtomicInteger(1);
                }
                checkOngoingPurchases(skuType, true);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (null != billingClient && billingClient.isReady()) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                mHelperStarted = false;
                billingClient = null;
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Purchases are recorded as unfinished before the result code is checked, so even a failed
        // result registers them.
        if (purchases != null && purchases.size() > 0) {
            if (null == mUnfinishedProds) {
                mUnfinishedProds = new HashMap<>();
            }
            for (Purchase purchase : purchases) {
                mUnfinishedProds.put(purchase.getSku(), purchase);
            }
        }
        // Ends the duplicate-click window so that the next buy is accepted at once.
        buyCount.getAndSet(0);
        if (BillingClient.BillingResponseCode.OK == responseCode && purchases != null) {
            String buyProductId = mBuyProductid;
            sendProcessParams("payment_deduction_success", buyProductId, throughCargo, "", getClickId(buyProductId),
                    CGPayment.PaymentClickType.normal, "");
            // The purchase is not sent to the server here; a later checkOngoingPurchases pass, for
            // example from onResume, verifies it and uses this flag to label its report.
            isDeducted = true;
            if (null == mPurchaseingList) {
                mPurchaseingList = new HashMap<>();
            }
            for (Purchase purchase : purchases) {
                UserInfo currentUser = ContextUtils.getCurrentUser();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .module(CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onPurchasesUpdated")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .className(LOG_TAG)
                        .eventParams(purchase.toString())
                        .logs(String.format("PAYSECCESS:%s, fpid:%s", purchase.toString(),
                                currentUser != null ? currentUser.getUid() : "null"))
                        .build());
                mPurchaseingList.put(purchase.getPurchaseToken(), purchase);
                String productId = purchase.getSku();
                // 把购买 token 关联到本次购买记录的透传参数上
                CGDBInstance.getInstance().deletePayTCByNotNullToken(productId);
                List<PayThroughCargo> cargoList = CGDBInstance.getInstance().getThroughCargoBySKU(productId);
                if (cargoList != null && cargoList.size() > 0) {
                    PayThroughCargo cargo = cargoList.get(0);
                    cargo.setPurchase_token(purchase.getPurchaseToken());
                    if (productId.equals(mBuyProductid) && !TextUtils.isEmpty(throughCargo)) {
                        cargo.setThrough_cargo(throughCargo);
                    }
                    cargo.setServer_id(mRequestServerId);
                    CGDBInstance.getInstance().addPayThroughCargo(cargo);
                }
            }
            return;
        }
        CGError.PaymentError paymentError = new CGError.PaymentError(mBuyProductid, throughCargo);
        String clickId = getClickId(mBuyProductid);
        // A cancel removes the click id and deletes cargo rows stored with an empty token.
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            CGError error = CGError.GoogleIabUserCanceled;
            error.setPaymentError(paymentError);
            sendFailParams("payment_deduction_fail", mBuyProductid, throughCargo, clickId,
                    CGPayment.PaymentClickType.normal, error, "");
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendFailParams("payment_buy_fail", mBuyProductid, throughCargo, clickId,
                    CGPayment.PaymentClickType.normal, error, "");
            deleteClickId(mBuyProductid);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .module(CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("onPurchasesUpdated")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .className(LOG_TAG)
                    .eventParams(purchases != null ? purchases.toString() : "")
                    .logs("Google billing USER_CANCELED")
                    .build());
            CGDBInstance.getInstance().deletePayThroughCargoByToken("");
            return;
        }
        // Unmapped codes keep GoogleIabFailedToBuy with the code as extra; FEATURE_NOT_SUPPORTED
        // keeps it too, with a named extra.
        CGError error = CGError.GoogleIabFailedToBuy;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                error = CGError.GoogleBillingServiceTimeOut;
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                error.setExtra(String.format("errorcode:%d, discription:FEATURE_NOT_SUPPORTED", responseCode));
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                error = CGError.GoogleBillingServiceDisConnect;
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                error = CGError.GoogleServiceUnavailableToPurchase;
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                error = CGError.GoogleBillingUnavailableOnDevice;
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                error = CGError.GoogleIabItemUnavailable;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                error = CGError.GoogleIabAlreadyOwned;
                break;
            default:
                error.setExtra("errorcode:" + responseCode);
                break;
        }
        error.setPaymentError(paymentError);
        logDetailHint(responseCode);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .module(CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .methodName("onPurchasesUpdated")
                .eTag("payment-system-to-sdk-callback-buy")
                .className(LOG_TAG)
                .eventParams(purchases != null ? purchases.toString() : "")
                .errorCode(error.getErrCode())
                .logs(String.format("(onPurchasesUpdated)Google billing payment fail:%s", error.toJsonString()))
                .build());
        sendFailParams("payment_deduction_fail", mBuyProductid, throughCargo, clickId,
                CGPayment.PaymentClickType.normal, error, "");
        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
        sendFailParams("payment_buy_fail", mBuyProductid, throughCargo, clickId, CGPayment.PaymentClickType.normal,
                error, "");
        deleteClickId(mBuyProductid);
    }

    @Override
    public void onResume() {
        if (null != mCGPayment) {
            mCGPayment.addThreadPool(new Runnable() {
                @Override
                public void run() {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "tryUnfinish runing");
                    tryCompleteUnFinishPayWithHands();
                }
            });
        }
        super.onResume();
    }

    @Override
    public void onUserLogin(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            mUid = uid;
        }
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void paymentServerApi(int type, String purchaseInfo) {
        String skuType = type == 0 ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        try {
            JSONObject purchaseJson = new JSONObject(purchaseInfo);
            // A JSON without signature throws here, and the catch below only prints the trace.
            String signature = purchaseJson.getString("signature");
            String jsonPurchaseInfo = purchaseInfo;
            if (purchaseJson.has("signature")) {
                purchaseJson.remove("signature");
                purchaseJson.remove("type");
                jsonPurchaseInfo = purchaseJson.toString();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .module(CGNormalReportLog.PAYMENT_MODULE)
                        .className(LOG_TAG)
                        .logs("jsonPurchaseInfo:" + jsonPurchaseInfo)
                        .build());
            }
            sendRequest(new Purchase(jsonPurchaseInfo, signature), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list passed in is stored by reference; the one stored before is cleared unless it is
     * the same list.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> nonConsumpProductIds) {
        // A different list replaces the old one, and the old one is cleared; passing null turns
        // off non-consumable handling.
        if (null != mNonConsumpProductIdsFormGame && mNonConsumpProductIdsFormGame != nonConsumpProductIds) {
            mNonConsumpProductIdsFormGame.clear();
            mNonConsumpProductIdsFormGame = null;
        }
        mNonConsumpProductIdsFormGame = nonConsumpProductIds;
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void startHelper(List<String> productIds) {
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        if (null == mCGPayment) {
            mCGPayment = CGPayment.getInstance();
        }
        if (productIds == null) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.GoogleBillingProductListIsNullFormGame);
            return;
        }
        mProductIdsFormGame = productIds;
        if (!SystemUtil.isNetworkConnected()) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.FailToConnectInternet);
            return;
        }
        if (ContextUtils.getCurrentUser() == null) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.InitGoogleIabFailedUnLogin);
            return;
        }
        // A fresh details map per start, so that details from an earlier start do not remain.
        mSkuDetails = new HashMap<>(productIds.size() + 1);
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int googlePlayServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(currentActivity);
        // Non-zero means that Play services are unavailable (0 is ConnectionResult.SUCCESS); the
        // notification is optional, and the error is reported in both cases.
        if (googlePlayServicesAvailable != 0) {
            if (mIsTryingStartGoogleService) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googleApiAvailability.showErrorNotification(currentActivity, googlePlayServicesAvailable);
                    }
                });
            }
            popGoogleServiceUnableError(currentActivity, googleApiAvailability, googlePlayServicesAvailable);
        } else {
            createBillingClient(currentActivity);
        }
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void tryCompleteUnFinishPayWithHands() {
        checkOngoingPurchases(BillingClient.SkuType.SUBS, false);
        checkOngoingPurchases(BillingClient.SkuType.INAPP, false);
    }
}
