/*
 * A singleton payment module that loads one helper per configured adapter through reflection,
 * passes lifecycle and login events on to every loaded helper, and relays results to the single
 * Delegate the app sets. initialize reads the "adapters" array and initializes each helper with
 * the config object stored under the same lowercase name. It marks the module initialized only if
 * at least one helper loaded. sendResultToDelegate maps a ResultType and its positional params
 * onto the matching Delegate method, and it throws if no delegate is set. upLoadPayload posts a
 * purchase's through cargo to the payment server, addThreadPool runs work on the one-thread
 * executor that initialize creates, and sendBiPayment forwards BI payment events unless the config
 * turned them off.
 */
package com.caltanix.sdk.payment;

import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.rum.events.RumEventModel;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGPayment extends BaseModule {

    private static final String LOG_TAG = "CGPayment";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.28", 0);

    /**
     * The singleton is created eagerly. The constructor is private, so getInstance is the only way
     * to reach it.
     */
    private static final CGPayment instance = new CGPayment();
    private static CGLogUtil mLogUtil = new CGLogUtil("Payment", CGPayment.class.getSimpleName());
    private static RumEventModel rumEventModel = new RumEventModel();
    /**
     * Stays null until initialize runs, so addThreadPool drops any work handed to it before then.
     */
    private ExecutorService mSingleThreadExecutor = null;

    /**
     * Defaults to true. Only the optional "is_send_bi_payment_event" config key changes it.
     */
    private boolean isSendBiPaymentEvent = true;
    public static final  int THROUGH_CARGO_MAX_SIZE=512;

    public enum PaymentClickType{
        normal,//正常点击购买
        duplicate,//用户重复点击购买
        purchased,//用户已经购买
        error,//购买异常
        unknown//未知原因
    }

    /**
     * Picks which Delegate method sendResultToDelegate calls. CDKEYEXCHANGESUCCESS and
     * CDKEYEXCHANGEFAIL land in the default branch and reach no delegate method.
     */
    public enum ResultType {
        PAYINITSUCCESS,
        PAYINITFAIL,
        PURCHASESUCCESS,
        PURCHASEFAIL,
        CHECKSUBSCRIPTORDERLIST,


        CDKEYEXCHANGESUCCESS,
        CDKEYEXCHANGEFAIL,
    }

    public interface Delegate {
        /**
         * initialize callback for success
         * @param supportedProductArray   array of support product,which include productId and currency
         */
        void onInitializeSuccess(JSONArray supportedProductArray);

        /**
         * initiallize callback for failure
         */
        void onInitializeError(CGError error);

        /**
         * onPurchaseError
         *
         * @param error Error object
         */
        void onPurchaseError(CGError error);

        /**
         * purchase callback for success
         * @param productId     purchase SUCCESS for ProductId
         * @param throughCargo  the through cargo of the successful purchase
         */
        void onPurchaseSuccess(String productId, String throughCargo);


        /**
         * 查询未付款订阅产品回调
         * @param productArray
         */
        void onCheckOnGoingSubScriptOrder(JSONArray productArray);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    private Delegate delegate;

    /**
     * Keyed by lowercase adapter name and filled only by initialize. Because it is a HashMap, the
     * order in which helpers receive forwarded events is not fixed.
     */
    private Map<String, BasePaymentHelper> paymentHelpers = new HashMap<>();

    private CGPayment() { }

    public static CGPayment getInstance() {
        return instance;
    }

    @Override
    public void initialize(final JSONObject adapterConfig) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        String adapterName;
        // getJSONArray throws if "adapters" is missing. That exception leaves initialize before
        // any helper loads or the executor is created.
        JSONArray adapters = adapterConfig.getJSONArray("adapters");
        JSONObject adapterDetail;
        BasePaymentHelper helper;
        for (int i=0; i<adapters.length(); i++) {
            try {
                adapterName = adapters.getString(i);
                // Lowercasing lets "Google" and "google" both find the "google" config object and
                // the same helper class.
                adapterName = adapterName.toLowerCase();
                if (adapterConfig.has(adapterName)) {
                    adapterDetail = adapterConfig.getJSONObject(adapterName);

                    // A failure for one adapter, such as a missing class or a helper that throws
                    // during initialize, is logged by the catch below. The loop then moves on, and
                    // that helper is not added to the map.
                    helper = getHelper(adapterName);
                    helper.initialize(adapterDetail);
                    // If a name appears twice in the array, the helper is initialized again and
                    // the map keeps one entry under that key.
                    paymentHelpers.put(adapterName, helper);
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Payment adapter config error, please check !!!");
                }
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Payment adapter config error, please check !!!" + e.getLocalizedMessage());
            }
        }

        if(adapterConfig.has("is_send_bi_payment_event")){
            // getBoolean throws if the value cannot be read as a boolean. That exception leaves
            // initialize before the executor is created.
            isSendBiPaymentEvent = adapterConfig.getBoolean("is_send_bi_payment_event");
        }


        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());

        // The pool has one thread and a queue of one. While one task runs and another waits, a
        // third task goes to the handler below, which only logs it, so that task never runs.
        mSingleThreadExecutor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1), new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("%s rejected request", r.toString()));
            }
        });

        // The module counts as initialized only if at least one adapter loaded. Adapters whose
        // loading failed are not counted.
        if(paymentHelpers.size()>0){
            moduleInitialized = true;

        }else{
            moduleInitialized = false;
        }
    }

    /**
     * Builds the class name from the adapter name. For example, "google" gives
     * "com.caltanix.sdk.payment.google.CGGoogleHelper". An empty name throws from charAt(0),
     * and the loop in initialize catches that.
     */
    private BasePaymentHelper getHelper(String adapterName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        adapterName = adapterName.toLowerCase();
        return (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(String.format("com.caltanix.sdk.payment.%s.CG%c%sHelper", adapterName, Character.toUpperCase(adapterName.charAt(0)), adapterName.substring(1)), "getInstance", null);
    }

    @Override
    public void onDestroy() {
        // Every lifecycle and login method below loops over all loaded helpers. With none loaded,
        // each of them does nothing.
        for(String value:paymentHelpers.keySet()){
            paymentHelpers.get(value).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for(String value:paymentHelpers.keySet()){
            paymentHelpers.get(value).onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onUserLogin(String uid) {
        for(String value:paymentHelpers.keySet()){
            paymentHelpers.get(value).onUserLogin(uid);
        }
    }

    @Override
    public void onUserLogout() {
        for(String value:paymentHelpers.keySet()){
            paymentHelpers.get(value).onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for(String value:paymentHelpers.keySet()){
            paymentHelpers.get(value).onPause();
        }
    }

    @Override
    public void onResume() {
        for(String value:paymentHelpers.keySet()){
            paymentHelpers.get(value).onResume();
        }
    }

    @Override
    public void netWorkConnection(boolean isConnected){
        super.netWorkConnection(isConnected);
        LogUtil.terminal(LogUtil.LogType.d, null, "network_change", "onNetWorkConnect-payment:" + isConnected);
    }

    @Override
    public boolean isUserLoginRequired() {
        // Tells BaseModule that this module can work without a logged-in user.
        return false;
    }

    /**
     * params must match the case. PURCHASEFAIL and PAYINITFAIL take a CGError at [0],
     * PAYINITSUCCESS takes a JSONArray, PURCHASESUCCESS takes the productId at [0] and the cargo
     * at [1], and CHECKSUBSCRIPTORDERLIST takes a JSONArray that may be null. A wrong type throws
     * ClassCastException, and too few params throws ArrayIndexOutOfBoundsException.
     */
    public void sendResultToDelegate(ResultType result, Object... params) {

        // The missing delegate is logged first and then thrown as an IllegalArgumentException,
        // which stops the caller.
        if(delegate == null){
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("startHelper").eTag("payment-call-init").logs("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this); ").build());
            throw new IllegalArgumentException("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this);");
        }
        switch (result) {
            case PURCHASEFAIL:
                CGError cgError = (CGError) params[0];
                // Every case also reports to VerificationUtils.FunctionSendToPc before calling the
                // delegate, passing 0 for failures and 1 for successes.
                VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+cgError.toJsonString(),0);
                delegate.onPurchaseError(cgError);
                break;
            case PAYINITSUCCESS:
                JSONArray initObj = (JSONArray) params[0];
                VerificationUtils.FunctionSendToPc("result","payment onInitializeSuccess:"+initObj.toString(),1);
                delegate.onInitializeSuccess(initObj);
                break;
            case PAYINITFAIL:
                VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+((CGError)params[0]).toJsonString(),0);
                delegate.onInitializeError((CGError) params[0]);
                break;
            case PURCHASESUCCESS:
                // String.valueOf turns a null productId into the text "null", while a null cargo
                // stays null. For example, params (null, null) reach the delegate as ("null",
                // null).
                final String productId = String.valueOf(params[0]);
                String throughCargo = null;
                if (params[1] != null) {

                    throughCargo = String.valueOf(params[1]);


                }

                VerificationUtils.FunctionSendToPc("result",String.format("payment onPurchaseSuccess productId:%s,through carog:%s",productId,throughCargo),1);
                delegate.onPurchaseSuccess(productId, throughCargo);
                break;
            case CHECKSUBSCRIPTORDERLIST:
                JSONArray jsonArray = (JSONArray) params[0];
                // A null array is logged as empty text but reaches the delegate as null.
                VerificationUtils.FunctionSendToPc("result","payment onCheckOnGoingSubScriptOrder:"+(jsonArray==null?"":jsonArray.toString()),1);
                delegate.onCheckOnGoingSubScriptOrder(jsonArray);
                break;
            default:
                break;

        }
    }




    /**
     * If productId, payLoad, appId or payServerUrl is null or empty, the method logs it and
     * returns without sending anything. providerId is not checked and goes into the map as given.
     */
    public void upLoadPayload(String productId,String payLoad ,String appId,String providerId, String payServerUrl, String appServiceId) {
        if(TextUtils.isEmpty(productId)){
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("upLoadPayload productId is null ").build());
            return;
        }
        if(TextUtils.isEmpty(payLoad)){
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("upLoadPayload payLoad is null ").build());
            return;
        }
        if(TextUtils.isEmpty(appId)){
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("upLoadPayload appId is null ").build());
            return;
        }
        if(TextUtils.isEmpty(payServerUrl)){
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("upLoadPayload url is null ").build());
            return;
        }
        // The path is appended with no separator, so payServerUrl must already end in "/" for the
        // result to read ".../payment/provider_order/service/".
        String url = String.format("%s%s",payServerUrl, "payment/provider_order/service/");
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("appid", appId);
        // Assumes a current user exists, because the uid is read from it directly.
        parameters.put("uid", ContextUtils.getCurrentUser().getUid());
        parameters.put("product_id", productId);
        parameters.put("through_cargo", payLoad);
        parameters.put("provider_id", providerId);
        // "appservid" is added only when a service ID is given. Otherwise the key is absent from
        // the request.
        if(!TextUtils.isEmpty(appServiceId)){
            parameters.put("appservid",appServiceId);
        }

        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("upLoadPayload").logs(String.format("url:%s,upLoadPayload parameters = %s",url,parameters.toString())).build());

        // Both listeners only log. The response is not parsed, and neither outcome is passed to
        // the delegate.
        CGJsonRequest cgJsonRequest = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "upLoadPayload response:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("upLoadPayload").eTag("upLoadPayload").eventParams(parameters.toString()).logs("Send request failed, try to re-send\n,detail:" + error.getMessage()).build());


            }
        });
        // The signature is computed over this same parameter map, so it has to come after every
        // put.
        cgJsonRequest.setAuth(ContextUtils.makeSignatureV3(parameters));
        NetworkUtils.add(cgJsonRequest);
    }

    /**
     * Work passed in before initialize is dropped. After initialize it follows the executor's
     * one-running, one-queued rule.
     */
    public void addThreadPool(Runnable runnable) {
        if (mSingleThreadExecutor != null) {
            mSingleThreadExecutor.execute(runnable);
        }
    }

    /**
     * When the config turned BI payment events off, the event is dropped without any log.
     */
    public void sendBiPayment(String normalCode, String detailCode, String extra, JSONObject cgPayment, JSONObject gameInfoMap) {
        if(isSendBiPaymentEvent){
            CGSdk.logPayment(normalCode,detailCode,extra,cgPayment,gameInfoMap);
        }


    }
}
