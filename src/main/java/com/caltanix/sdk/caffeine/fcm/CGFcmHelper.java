/*
 * Registers this device's Firebase push token with a backend and reports push-notification events,
 * keeping a persisted queue of campaign ids whose "open" events still need reporting. initialize
 * loads the queue from app file storage, fetches the token asynchronously into a static field and
 * passes it to another helper by reflection; onUserLogin then posts the token in a signed request
 * and starts draining the queue. Draining is a chain: sendCustomQueueFirst reports the head id,
 * and only a successful response with a stored user id removes it, persists the queue and reports
 * the next. The queue is shared across threads and guarded by synchronizing on the queue object.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.caffeine.BaseCaffeineHelper;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caffeine helper to handle FCM notification
 */

public class CGFcmHelper extends BaseCaffeineHelper {
    private static final String LOG_TAG = "CGFcmHelper";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.28", 0);
    /**
     * Appended after all parameter values before hashing in sendRegistrationTokenToCaffeine, so it
     * feeds the "s" field without being sent itself.
     */
    private static final String SALT = "YOUR_SALT_HERE";
    /**
     * File name in app-private storage holding the serialized queue; getCustomQueue checks for it
     * through getFileStreamPath.
     */
    private static final String CUSTOM_IDS = "FcmCustomIds";
    private static final CGFcmHelper instance = new CGFcmHelper();
    /**
     * Static and null until the Firebase callback succeeds; onUserLogin skips token registration
     * while it is empty.
     */
    private static String token;
    /**
     * Pending campaign ids, oldest first; null until initialize or writeCustomQueue loads it from
     * storage.
     */
    private Deque<String> customQueue;
    private static CGLogUtil mLogUtil = new CGLogUtil("caffeine", CGFcmHelper.class.getSimpleName());
    /**
     * Default report endpoint; caffeinePushEventReport overwrites it whenever the BI module
     * returns a non-empty endpoint, and the new value stays for every later call.
     */
    private static String API_PUSH_EVENT_HOOK = "https://push-log.example/log";

    public static CGFcmHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) {
        // Loads the persisted queue using the current activity as context; getCustomQueue also
        // assigns the field itself and needs a non-null context for getFileStreamPath.
        customQueue = getCustomQueue(ContextUtils.getCurrentActivity());
        CGFcmMessagingService.onAppStart(ContextUtils.getCurrentActivity(), this);
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        try {
            // The token fetch is asynchronous, so initialize returns before the token exists; an
            // onUserLogin that arrives first finds the token empty and only drains the queue.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (task.isSuccessful()) {
                        token = task.getResult().getToken();
                        if (TextUtils.isEmpty(token)) {
                            // no token received
                            return;
                        }
                        try {
                            // The token is passed without a compile-time dependency on that class;
                            // any exception from the reflective call lands in the catch below, and
                            // helperInitialized then stays unset.
                            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "setPushToken", new Class[]{String.class}, new Object[]{token});
                            // Set only after a non-empty token arrived and the reflective call
                            // returned normally.
                            helperInitialized = true;
                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("initialize").eTag("caffeine-fcm-init-callback").currentState("success").logs("token:" + token).build());

                        } catch (Exception e) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("initialize").eTag("caffeine-fcm-init-callback").logs(String.format("tag:%s\n,%s", LOG_TAG, e.getMessage())).build());

                        }
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("initialize").eTag("caffeine-fcm-init-callback").logs("fcm fail").build());

                    }
                }
            });
        } catch (Exception e) {
            // Catches failures thrown synchronously while requesting the instance id, logged the
            // same way as a failed task.
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("initialize").eTag("caffeine-fcm-init-callback").logs("fcm fail").build());
        }
    }

    @Override
    public void onUserLogin(final String userId) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("FCM onUserLogin:" + userId).build());
        // An empty user id ends here, so neither the token is registered nor the queue drained.
        if(TextUtils.isEmpty(userId)) {
            return;
        }
        if (!TextUtils.isEmpty(token)) {
            sendRegistrationTokenToCaffeine(token);
        }
        // Runs even when no token is known yet, since queued reports do not depend on the token.
        sendCustomQueueFirst();
    }

    /**
     * Builds a parameter set, signs it, posts it as JSON to the register URL and reports the
     * outcome through a RUM trace, the verification channel and the notification listener.
     */
    private void sendRegistrationTokenToCaffeine(final String regToken) {
        if (CGSdk.isModuleEnabled("helpshift")) {
            Bundle arg = new Bundle();
            arg.putString("reg_id", regToken);
            CGSdk.callApi("helpshift.registerDeviceToken", new Class[]{Bundle.class}, arg);
        }

        UserInfo user = ContextUtils.getCurrentUser();

        Bundle params = new Bundle();
        params.putString("game_id", ContextUtils.getGameId());
        params.putString("funplus_id", user.getUid());
        // Omitted when null; because only present keys are hashed, the signature changes with it.
        if (null != user.getGameUserId())
            params.putString("game_user_id", user.getGameUserId());
        params.putString("push_type", "gcm");
        params.putString("os_type", "Android");
        params.putString("os_version", DeviceUtils.getOsVersion());
        params.putString("device_info", DeviceUtils.getDeviceName());
        params.putString("lang", RuntimeConstantsUtils.getLanguageCode());
        params.putString("push_token", regToken);
        params.putString("client_version", Integer.toString(DeviceUtils.getGameVersionCode(ContextUtils.getCurrentActivity())));

        String timeZone = DeviceUtils.getCurrentTimeZone();
        if (timeZone != null) {
            params.putString("timezone", timeZone);
        }

        // Signature input: the values ordered by sorted key name, then SALT, joined with "#". For
        // keys a="1", b="2" the digest input is "1#2#" followed by SALT, which is then hashed with
        // md5.
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);

        List<String> values = new ArrayList<String>();

        for (String key : keys) {
            values.add(params.getString(key));
        }
        values.add(SALT);
        String digestOrig = TextUtils.join("#", values);
        // Added after the digest, so "s" is never part of its own input.
        params.putString("s", DeviceUtils.md5(digestOrig));

        JSONObject jsonParams = new JSONObject();
        try {
            // Copies every parameter, including "s", into the request body; a JSONException aborts
            // before anything is sent.
            for (String key : params.keySet()) {
                jsonParams.put(key, params.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String registerUrl = CGCaffeine.getInstance().getRegisterUrl();
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("SendRegistrationTokenToCaffeine registerUrl = " + registerUrl + " params = " + params.toString()).build());

        // Shared by both callbacks, which add only the "status" flag before tracing.
        final JsonObject properties = new JsonObject();
        properties.addProperty("push_token", regToken);
        properties.addProperty("funplus_id", user.getUid());
        // Captured when the request is built, so a listener set later is not notified for this
        // request.
        final CGSdk.OnReceivePushNotificationListener listener = CGSdk.getNotificationListener();
        JsonObjectRequest request = new JsonObjectRequest(registerUrl, jsonParams,
                                                          new Response.Listener<JSONObject>() {
                                                              @Override
                                                              public void onResponse(JSONObject response) {
                                                                  properties.addProperty("status", true);
                                                                  new RumTraceNormalEvent("registerPushToken", properties).trace();
                                                                  VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:" + properties.toString(), 1);
                                                                  if(null != listener) {
                                                                      listener.onPushRegisterReady(true, regToken);
                                                                  }
                                                              }
                                                          },
                                                          new Response.ErrorListener() {
                                                              @Override
                                                              public void onErrorResponse(VolleyError error) {
                                                                  error.printStackTrace();
                                                                  properties.addProperty("status", false);
                                                                  new RumTraceNormalEvent("registerPushToken", properties).trace();
                                                                  mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Failed to send registration token to server").build());
                                                                  VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:" + properties.toString(), 1);
                                                                  if(null != listener) {
                                                                      listener.onPushRegisterReady(false, regToken);
                                                                  }
                                                              }
                                                          });
        // Queued on the shared network queue; exactly one of the two callbacks runs later, off
        // this call's stack.
        NetworkUtils.add(request);
    }


    /**
     * Builds an event JSON from locally stored ids and the given tips, signs the URL and posts it;
     * a success with a stored user id advances the campaign queue.
     */
    public void caffeinePushEventReport(CGBi.BiSingleEventName eventName, HashMap<String, Object> tips) {
        final Context context = ContextUtils.getActiveContext();
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs(String.format("caffeinePushEventReport %s", eventName.name())).build());

        try {
            // One timestamp string is used for the body's "ts", the URL and the signature, so all
            // three match.
            String currentTimeMillis = System.currentTimeMillis() + "";
            JSONObject json = new JSONObject();
            json.put("data_version", "2.0");
            final String gameId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_GAMEID", null);
            String biGameId = LocalStorageUtils.retrieve(context, "bi_app_key", null);
            // app_id precedence: bi_app_key, then the recent game id, then "never_install"; with
            // bi_app_key empty and game id "g1" it becomes "g1".
            if (TextUtils.isEmpty(biGameId) && TextUtils.isEmpty(gameId)) {
                json.put("app_id", "never_install");
            } else {
                json.put("app_id", TextUtils.isEmpty(biGameId) ? gameId : biGameId);
            }
            json.put("ts", currentTimeMillis);
            json.put("event", eventName.name());

            final String userId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null);
            if (userId != null) {
                json.put("user_id", userId);
            } else {
                json.put("user_id", "never_login");
            }

            // Starts from a copy of the caller's tips; the fixed keys put below replace any
            // same-named tips entries.
            JSONObject tipsJsonObj = new JSONObject(tips);
            tipsJsonObj.put("os", "fcm");
            String serverId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_SERVERID", null);

            if (serverId != null) {
                tipsJsonObj.put("gameserver_id", serverId);
            } else {
                tipsJsonObj.put("gameserver_id", "never_update_user_info");
            }
            // A non-Boolean app_focus value throws ClassCastException here, which the outer catch
            // swallows, so no request is sent and the queue does not advance.
            if(tips.containsKey("app_focus")) {
                tipsJsonObj.put("app_focus", (boolean) tips.get("app_focus"));
            }
            // Always reported as "ok" and "none", whatever the tips contained.
            tipsJsonObj.put("push_status", "ok");
            tipsJsonObj.put("fail_reason", "none");
            json.put("properties", tipsJsonObj);

            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("caffeinePushEvent = " + json.toString()).build());

            String tag = eventName.getTag();
            // Signature from the event tag, the timestamp and the event's key, sent in the query
            // string next to them.
            String key = ContextUtils.makeSignature(tag, currentTimeMillis, eventName.getKey());

            String endpoint = CGBi.getInstance().getEndpoint();

            if (!TextUtils.isEmpty(endpoint)) {
                API_PUSH_EVENT_HOOK = endpoint;
            }
            String fcmReportUrl = API_PUSH_EVENT_HOOK + "?tag=" + tag + "&timestamp=" + currentTimeMillis + "&num=1&signature=" + key;
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("caffeine adm events flushed, request url = " + fcmReportUrl + " message = : " + json.toString()).build());
            CGStringRequest stringRequest = new CGStringRequest(fcmReportUrl, json.toString(),
                                                                new Response.Listener<String>() {
                                                                    @Override
                                                                    public void onResponse(String response) {
                                                                        // The queue advances only when a user id was stored;
                                                                        // otherwise the head stays and is reported again on
                                                                        // the next login.
                                                                        if(userId!=null) {
                                                                            sendCustomQueueNext(context);
                                                                        }
                                                                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("caffeine fcm events flushed, request: "+response).build());
                                                                    }
                                                                },
                                                                new Response.ErrorListener() {
                                                                    @Override
                                                                    public void onErrorResponse(VolleyError error) {
                                                                        // The queue is left untouched, so the same head id
                                                                        // is reported again on the next onUserLogin.
                                                                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("caffeine adm events flushed, error: "+error.toString()).build());
                                                                    }
                                                                });
            NetworkUtils.add(stringRequest);
        } catch (Exception e) {
            // Any failure while building (JSON, cast, storage) means no request and no queue
            // change.
            e.printStackTrace();
        }
    }

    /**
     * Appends an id at the tail and rewrites the whole queue to storage, loading it first if it
     * was not yet loaded.
     */
    public void writeCustomQueue(final Context context, String id){
        if (customQueue == null) {
            customQueue = getCustomQueue(context);
        }
        if (customQueue != null) {
            // Locks the queue object, the same monitor used by sendCustomQueueFirst and
            // sendCustomQueueNext.
            synchronized (customQueue) {
                customQueue.add(id);
                try {
                    ObjectStorageUtils.writeState(customQueue, context, CUSTOM_IDS);
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("writeCustomQueue: "+customQueue).build());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the first occurrence of the id and persists the result; does nothing if the queue
     * was never loaded.
     */
    public synchronized void deleteCustomQueue(final Context context, String id){
        if(customQueue==null) {
            return;
        }
        try {
            customQueue.remove(id);
            ObjectStorageUtils.writeState(customQueue, context, CUSTOM_IDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the field with the deserialized queue when the file exists, or with a new empty
     * deque when it does not, and returns it.
     */
    public synchronized Deque<String> getCustomQueue(Context context) {
        if (context.getFileStreamPath(CUSTOM_IDS).exists()) {
            try {
                customQueue = (Deque<String>) ObjectStorageUtils.readState(context, CUSTOM_IDS);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            customQueue = new LinkedBlockingDeque<String>();
        }
        // An unreadable file starts an empty queue too.
        if (customQueue == null) {
            customQueue = new LinkedBlockingDeque<String>();
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("getCustomQueue: "+customQueue).build());

        return customQueue;
    }

    /**
     * Reports the head id with peek, not removal; the id leaves the queue only in
     * sendCustomQueueNext after a successful response, so a failed report keeps it.
     */
    public void sendCustomQueueFirst() {
        if (customQueue != null) {
            String id;
            synchronized (customQueue) {
                if(customQueue.isEmpty()) {
                    return;
                }
                HashMap<String, Object> tips = new HashMap<>();
                id = customQueue.peek();
                tips.put("campaign_id", id);
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("sendCustomQueueFirst: "+customQueue+" id: "+id).build());
                // Queued ids are always reported with app_focus false.
                tips.put("app_focus", false);
                // Runs while holding the queue lock, but the request itself is asynchronous, so
                // the lock covers only building and enqueueing.
                caffeinePushEventReport(CGBi.BiSingleEventName.open, tips);
            }
        }
    }

    /**
     * Called only from the success callback; removes the head, persists, and reports the next id.
     * For [c1, c2]: c1 reported, success, [c2] saved, c2 reported, success, [] saved, chain stops.
     */
    private void sendCustomQueueNext(final Context context) {
        if (customQueue != null) {
            synchronized (customQueue) {
                if(customQueue.isEmpty()) {
                    return;
                }
                // Removes the head on the assumption it is the id just reported, since nothing
                // else takes from the front between report and response.
                customQueue.removeFirst();
                try {
                    ObjectStorageUtils.writeState(customQueue, context, CUSTOM_IDS);
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("sendCustomQueueNext: "+customQueue).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Re-entering the same monitor in sendCustomQueueFirst works because Java locks
                // are reentrant.
                sendCustomQueueFirst();
            }
        }
    }
}
