/*
 * Coordinates account actions and reports each outcome to the CGAccount passed in through its
 * callback methods. Email, mobile and other credential flows go straight to the repository (an
 * AccountLoginHandler), while captcha, SMS-code and password-change requests go directly through
 * AccountApi. Social flows first log in through CGSdk.loginSocial, turn the returned user JSON
 * into request params with buildAccountParams, and then log in or bind through the repository.
 * After a successful bind, refreshSession leads to getAccountInfo, and applyBindSocialInfo then
 * rebuilds CGSdk's social bind list from the server's answer. Session state comes from the
 * CGSession singleton. pendingSocialInfo carries the social user JSON from a failed bind to a
 * later tryLogin success, where it is traced and cleared.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.views.WindowManager;
import com.caltanix.sdk.bi.events.BiKpiDscDataEvent;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AccountPresenter contract. Every asynchronous result is delivered back through
 * the account field, never through return values.
 */
public class CGAccountPresenter implements AccountPresenter {

    /**
     * Receiver of every result callback (login, bind, bind-info, password, open-session). It is
     * set once by the constructor.
     */
    CGAccount account;

    /**
     * Performs the actual login, bind, logout, restore and social-login work. It is public, so
     * code outside this class can swap it after construction.
     */
    public AccountHandlerBase repository;
    /**
     * Social user JSON saved when a bind attempt fails and a login or confirm step follows. It is
     * traced as a BI event and set back to null only in tryLogin's success path.
     */
    JSONObject pendingSocialInfo;


    /**
     * The repository is created here, so every presenter starts with its own AccountLoginHandler.
     */
    public CGAccountPresenter(CGAccount account) {
        this.account = account;
        repository = new AccountLoginHandler();
    }

    /**
     * Looks the singleton up on each call rather than caching it, so callers always see the
     * current session object.
     */
    public CGSession getSession() {
        return CGSession.getInstance();
    }


    /**
     * call social sdk, then unified params request account, all account type need this data
     * @param type
     * @param user
     * @throws JSONException
     */
    private Map<String, String> buildAccountParams(CGAccountType type, JSONObject user) throws JSONException {
        // Builds a fresh map on each call, so callers may add or remove keys without affecting
        // other requests.
        Map<String, String> params = new HashMap<>();
        params.put("method", type.getApi());
        // Combines the social platform and the social uid with a colon; for platform "fb" and uid
        // "42" this gives "fb:42". getString throws JSONException when uid is missing, and every
        // caller catches it.
        params.put("platform_id", String.format("%s:%s", type.getSocialPlatform(), user.getString("uid")));
        // A missing access_token also throws here, so a social result without a token never
        // reaches the repository.
        params.put("access_token", user.getString("access_token"));
        if (getSession() != null) {
            String fpid = getSession().getFpid();
            // Only one of fpid or social_type is sent. An existing session fpid ties the request
            // to the current account; with no fpid, the platform name is sent instead.
            if (!TextUtils.isEmpty(fpid)) {
                params.put("fpid", fpid);
            } else {
                params.put("social_type", type.getSocialPlatform());
            }
        }
        // Optional fields are copied only when the social result contains them, so absent keys
        // never appear as empty params.
        if (user.has("access_token_secret")) {
            params.put("access_token_secret", user.getString("access_token_secret"));
        }
        if (user.has("email")) {
            params.put("platform_email", user.getString("email"));
        }

        params.put("os", "android");


        if (user.has("name")) {
            params.put("platform_name", user.getString("name"));
        }

        // Set on every call so the server response includes bound-account info.
        params.put("require_bound_info", "true");
        return params;
    }


    /**
     * For a social session, updates the social user info first,
     * then calls getAccountInfo in any case.
     *
     * @param session
     */
    private void refreshSession(CGSession session) {
        // Non-social sessions have no social profile to update, so they go straight to the
        // account-info refresh.
        if (!session.getAccountType().getGroup().equals(CGAccountType.Group.Social)) {
            getAccountInfo(false);
            return;
        }
        // The social type is read from the singleton session, not from the session argument. Both
        // callbacks below end in getAccountInfo, so the bind list is refreshed whether or not the
        // profile update succeeds.
        CGSdk.socialUserUpdate(getSession().getAccountType().getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject info) {

                try {
                    // Tags the info with its lowercase social type before it is handed to the
                    // repository. A JSONException here is ignored and the update still proceeds.
                    info.put("social_type", getSession().getAccountType().getSocialType().toLowerCase());
                } catch (JSONException e) {

                }

                // Stores the updated social profile before account info is requested, so the later
                // bind-info callback sees current data.
                repository.socialLogin(info);
                getAccountInfo(false);//starto getAccountInfo
            }

            @Override
            public void onError(CGError error) {
                // The social update failing is not reported to the account; only the account-info
                // refresh continues.
                getAccountInfo(false);//starto getAccountInfo
            }
        });


    }


    /** getAccountInfo callBack, get Social bind info
     * handle getAccountInfo callback data, list all bound account types in the SDK bind list
     * @param bindInfo
     * @param params
     * @param fromBind
     */
    private void applyBindSocialInfo(JSONObject bindInfo, Map<String, String> params, boolean fromBind) {
        // Logs both the request params and the raw response, which helps match a bind-list result
        // to the request that produced it.
        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("bindSocialInfo")
                .eTag("account-bind-callback").eventParams(params.toString())
                .logs("get_account_info, bindSocialInfo:" + bindInfo.toString())
                .build());

        // Names of bound platforms for CGSdk. jsonArray starts empty, so a response with no
        // entries still passes an empty array to onBindSocialInfo.
        List<String> socialList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        try {
            // Two response shapes are accepted. With social_detail, each element is an object
            // keyed by platform name; otherwise platform_ids holds "platform:id" strings that are
            // converted into the same shape below.
            if (bindInfo.has("social_detail")) {
                jsonArray = bindInfo.getJSONArray("social_detail");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                   Iterator<String> it = obj.keys();
                   // Only the first key of each social_detail object is read and used as the
                   // platform name.
                   String key = it.next();
                   socialList.add(key);
                }
            } else {
                // getJSONArray throws when neither social_detail nor platform_ids exists, which
                // lands in the catch and reports failure.
                JSONArray ids = bindInfo.getJSONArray("platform_ids");
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.optString(i);
                    if (TextUtils.isEmpty(id)) {
                        // Empty entries are skipped rather than added as a nameless platform.
                        continue;
                    }
                    // Splits an id such as "fb:42" into "fb" and "42". The code then builds
                    // {"fb":{"social_id":"42","nick_name":""}}, matching the social_detail element
                    // shape.
                    String[] arr = id.split(":");
                    socialList.add(arr[0]);
                    JSONObject obj = new JSONObject();
                    obj.put("social_id", arr[1]);
                    obj.put("nick_name", "");

                    JSONObject item = new JSONObject();
                    item.put(arr[0], obj);

                    jsonArray.put(item);

                }
            }

            if (bindInfo.has("email")) {
                String email = bindInfo.getString("email");
                // Email counts as bound only when the value is non-empty and passes
                // LibStringUtil.isEmail.
                if (!TextUtils.isEmpty(email) && LibStringUtil.isEmail(email)) {
                    socialList.add("email");
                }
            }
            // The has check comes first because getString would throw for a missing key and fail
            // the whole bind-info result.
            if (bindInfo.has("mobile") && !TextUtils.isEmpty(bindInfo.getString("mobile"))) {
                socialList.add("mobile");
            }
            // Clearing before setting means a response with no bound platforms leaves CGSdk's bind
            // list empty rather than stale.
            CGSdk.getSocialBindList().clear();
            if (socialList.size() > 0) {
                CGSdk.setSocialBindList(socialList);
            }

            // Success reports the normalized array, either the server's social_detail or the one
            // built from platform_ids.
            account.onBindSocialInfo(fromBind, true, jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON parse failure reports failure with a null array, so the list cleared above
            // is not repopulated.
            account.onBindSocialInfo(fromBind, false, null);
        }


    }


    /**
     * try bind social account:
     * log in with the social sdk, then send its access_token to the account server
     *
     * @param accountType
     */
    private void bindSocialAccount(final CGAccountType accountType){

        // Binding from signUp: the social SDK login runs first, and its user JSON supplies the
        // token for the account server.
        CGSdk.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("bind").eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType()).currentState("success")
                        .logs(LogUtil.getJsonFormate(user.toString(), "Social Login Success user.toJson = "))
                        .build());

                try {

                    // The request is sent through repository.login using the account type's API
                    // method. The result arrives through the repository, not this callback.
                    Map<String, String> params = buildAccountParams(accountType, user);
                    repository.login(accountType, params);

                    // social_type is added to the user JSON only after the params were built, so
                    // it goes into the BI event and not into the request.
                    user.put("social_type", accountType.getSocialType().toLowerCase());
                    new BiKpiDscDataEvent(user).trace();
                }catch (Exception e){//may be jsonException
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("bind").eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                            .logs(LogUtil.getJsonFormate(CGError.FailedToBindWithSocialID.toJsonString(), "fail to bind because of json exception "))
                            .build());
                    // Any exception, including a missing uid or token, is reported as a bind
                    // failure, not a login failure.
                    account.onBindAccountError(CGError.FailedToBindWithSocialID);
                }

            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                        .methodName("bind").eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(error.getErrCode())
                        .logs(LogUtil.getJsonFormate(CGError.FailedToBindWithSocialID.toJsonString(), "fail to bind because of error "))
                        .build());
                // The social SDK's own error is logged through its code but replaced by
                // FailedToBindWithSocialID for the account callback.
                account.onBindAccountError(CGError.FailedToBindWithSocialID);
            }
        });
    }

    /**
     * social sdk login, then login to user with token send to account server
     *
     * @param accountType
     */
    private void loginSocialAccount(final CGAccountType accountType) {
        // Fresh social login for a user without an open session, started from login() for
        // Social-group types.
        CGSdk.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("login").eTag("account-login-callback")
                        .eventParams(accountType.getSocialType()).currentState("success")
                        .logs(LogUtil.getJsonFormate(user.toString(), "Social Login Success user.toJson = "))
                        .build());

                try {

                    // Builds params from the social result and hands them to the repository, which
                    // reports the login outcome itself.
                    Map<String, String> params = buildAccountParams(accountType, user);
                    repository.login(accountType, params);

                    user.put("social_type", accountType.getSocialType().toLowerCase());
                    // The BI event is traced only after the login request was handed off without
                    // an exception.
                    new BiKpiDscDataEvent(user).trace();

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                            .methodName("login").eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.ErrorUnspecific.getErrCode())
                            .logs("Social Login error ： " + e.getMessage())
                            .build());
                    // Parameter-building failures surface as ErrorUnspecific, unlike the social
                    // SDK's own errors below, which are forwarded unchanged.
                    account.onLoginError(CGError.ErrorUnspecific);
                    return;
                }



            }

            @Override
            public void onError(CGError err) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                        .methodName("login").eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(err.getErrCode())
                        .logs(LogUtil.getJsonFormate(err.toJsonString(), "Social Login error ： "))
                        .build());
                // The social SDK error is passed through to the account as-is.
                account.onLoginError(err);
            }


        });
    }


    /**
     * social sdk login, then try to bind the social account;
     * if binding fails, fall back to tryLogin with the same params
     *
     * @param platformType
     */
    private void loginWithSocialSdk(final CGAccountType platformType) {
        // Used by tryBindElseLogin. It tries to bind the social account to the current session
        // first, and on a bind error falls back to tryLogin with the same social credentials.
        CGSdk.loginSocial(platformType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback")
                        .eventParams(platformType.getSocialType()).currentState("success")
                        .logs(LogUtil.getJsonFormate(user.toString(), "Social Login Success user info = "))
                        .build());

                try {
                    Map<String, String> params = buildAccountParams(platformType, user);
                    params.put("require_bound_info", "true");
                    // Tagged before the bind so the BI event traced on success already carries
                    // social_type.
                    user.put("social_type", platformType.getSocialType().toLowerCase());

                    // The last argument is false here, whereas tryLogin passes true for its own
                    // bind attempt.
                    repository.bind(platformType, params, new CGAccount.tryBind() {
                        @Override
                        public void tryBindSuccess(CGSession session) {
                            // Each outcome is also sent through
                            // VerificationUtils.FunctionSendToPc, with 1 for success results and 0
                            // for errors.
                            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                            // The true flag marks this as a bind success; tryLogin reports false
                            // for its login-through-bind result.
                            account.onBindOrLoginSuccessByDelegate(true, session);
                            // Refreshing the session leads to getAccountInfo, which rebuilds the
                            // bind list to include the newly bound platform.
                            refreshSession(session);
                            //add bi
                            new BiKpiDscDataEvent(user).trace();

                        }

                        @Override
                        public void tryBindError(CGError error) {
                            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("tryBindError").build());

                            // fpid is dropped before retrying, so tryLogin's bind request is not
                            // tied to the current account. The social user is kept for the BI
                            // trace in tryLogin's success path.
                            params.remove("fpid");
                            pendingSocialInfo = user;
                            tryLogin(platformType, params);
                        }
                    }, false);
                } catch (Exception e) {//JSONException
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("JSONException:"+ e.getMessage()).build());
                    // When building params fails and the current session is in the Platform group,
                    // the flow ends as a login success with the existing session instead of an
                    // error.
                    if (getSession().getAccountType().getGroup().equals(CGAccountType.Platform.getGroup())){

                        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                                .methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback")
                                .eventParams(platformType.getSocialType()).currentState("success")
                                .logs("Social Login Success account type group = " + getSession().getAccountType().getGroup())
                                .build());

                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        account.onLoginSuccessByDelegate(getSession());
                        return;
                    }


                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback")
                            .eventParams(platformType.getSocialType())
                            .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                            .logs("Social Login faile because of json exception info")
                            .build());

                    // Outside the Platform group, a parameter failure is reported as
                    // FailedToBindWithSocialID.
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);

                    account.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                }
            }

            @Override
            public void onError(CGError e) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("onError:" + e.toJsonString()).build());
                // A social SDK error gets the same Platform-group rule: the current session is
                // reported as a login success, and any other group gets a bind-or-login error.
                if (getSession().getAccountType().getGroup().equals(CGAccountType.Platform.getGroup())){

                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs(getSession().getAccountType() + " in").build());

                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                    account.onLoginSuccessByDelegate(getSession());
                }else{
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + e.toJsonString(), 0);
                    account.onBindOrLoginErrorsByDelegate(e);
                }
            }
        });
    }



    @Override
    public void loginWithCredentials(final CGAccountType accountType, Map<String, String> params) {
        // No SDK-installed, network or session checks are made; the params go to the repository
        // unchanged.
        repository.login(accountType, params);
    }

    @Override
    public void login(CGAccountType accountType, Map<String, String> params) {
        // The checks below run in a fixed order, and the first one that matches ends the call.
        if (!CGSdk.isSdkInstalled())
        {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .methodName("login").eTag("social-login").eventParams(accountType == null ? null : accountType.getSocialType())
                    .logs("[acmesdk] sdk not install completely")
                    .build());
            account.onDelegateLoginError(CGError.SdkNotInstall);
            return;
        }


        // With an open session, the stored session is restored and accountType and params are
        // ignored.
        if (isLoggedIn()) {
            repository.restoreSession();
            return;
        }

        // Email and Mobile without params open their dialogs. These checks come before the
        // null-type check, and == comparison against a null type simply fails here.
        if (accountType == CGAccountType.Email && params == null) {
            // no email params, show account dialog
            WindowManager.getInstance().showEmailAccount();
            return;
        }

        if (accountType == CGAccountType.Mobile && params == null) {
            WindowManager.getInstance().showMobilelAccount();
            return;
        }

        // A null type shows the generic login window. These UI branches run before the network
        // check, so they work offline.
        if (accountType == null) {
            // always display view
            WindowManager.getInstance().showLogin();
            return;
        }


        // Only requests that go to a server are blocked when there is no network.
        if (!SystemUtil.isNetworkConnected()) {
            account.onLoginError(CGError.FailedToConnectToAccountServer);
            return;
        }

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            loginSocialAccount(accountType);
        } else {
            // A null map is replaced so method and require_bound_info can be added. A map passed
            // in by the caller is modified in place.
            if (params == null) {
                //email login with credential
                params = new HashMap<>();
            }
            params.put("method", accountType.getApi());
            params.put("require_bound_info", "true");
            repository.login(accountType, params);
        }
    }

    @Override
    public void signUp(CGAccountType accountType, Map<String, String> params) {
        // Sign-up here attaches a new credential to the logged-in account, so without an open
        // session it only logs and returns with no callback.
        if (!isLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in.").build());
            return;
        }

        // A null type shows the bind window instead of sending a request.
        if (accountType == null) {
            // always display view
            WindowManager.getInstance().showBind();
            return;
        }

        // Express cannot be bound, so it is rejected with ErrorUnspecific through the bind-error
        // callback.
        if (accountType.equals(CGAccountType.Express)) {
            account.onBindAccountError(CGError.ErrorUnspecific);
            return;
        }

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            bindSocialAccount(accountType);
        } else {
            if (params == null) {//user info
                //email login registration
                params = new HashMap<>();
            }
            // Every non-social sign-up uses method "signup" regardless of the type's API. The
            // session fpid attaches the new credential to the current account.
            params.put("method", "signup");//all platform signUp method is signup
            params.put("fpid", getSession().getFpid());
            repository.login(accountType, params);
        }
    }

    public boolean isLoggedIn() {
        // Reads the singleton session's open flag. getAccountInfo uses CGAccount.isUserLoggedIn
        // instead.
        return getSession().isOpen();
    }

    @Override
    public void logout() {
        // Delegates entirely to the repository; no local state such as pendingSocialInfo is reset
        // here.
        repository.logout();
    }

    @Override
    public void tryBindElseLogin(final CGAccountType platformType) {
        // Requires an open session and rejects Express, logging and returning with no callback in
        // either case.
        if (!isLoggedIn() || platformType.equals(CGAccountType.Express)) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback")
                    .eventParams(platformType.getSocialType())
                    .logs("User is not logged in or wrong account type")
                    .build());
            return;
        }
        // Only Social-group types are handled; any other type returns silently.
        if (platformType.getGroup().equals(CGAccountType.Group.Social)) {
            // Asks the social layer to log out of this platform through CGSdk.callApi, passing a
            // Bundle with social_type, before logging in again.
            Bundle bundle = new Bundle();
            bundle.putString("social_type", platformType.getSocialType());
            CGSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
            loginWithSocialSdk(platformType);
        }
    }

    @Override
    public void validateCaptcha(final MobileLoginBean loginBean,
                                  final String type,
                                  final AccountPresenter.TokenCallback tokenCallback) {
        // Builds a captchaValidation request from the mobile number, country code (csc), entered
        // code and type.
        Map<String, String> params = new HashMap<>();
        params.put("method", "captchaValidation");
        params.put("mobile", loginBean.mobile);
        params.put("csc", loginBean.csc);
        params.put("code", loginBean.code);
        params.put("type", type);
        AccountApi.request(params, new AccountApi.ApiCallback() {
            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                        .methodName("captchaValidation").eTag("captchaValidation")
                        .eventParams("phoneNumber:" + loginBean.mobile)
                        .logs("sendSmsCode error = " + error.toString())
                        .build());

                // The callback is optional; with null, the result is only logged.
                if (tokenCallback != null) {
                    tokenCallback.onTokenCallBackError(error);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("captchaValidation").eTag("captchaValidation")
                        .eventParams("phoneNumber:" + loginBean.mobile)
                        .currentState("success")
                        .logs("captchaValidation success = " + data.toString())
                        .build());

                if (tokenCallback != null) {
                    try {
                        // The token field is required in a success response; without it, the
                        // caller gets FailedToParseAccountResponse.
                        String token = data.getString("token");
                        tokenCallback.onTokenCallBackSuccess(token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        tokenCallback.onTokenCallBackError(CGError.FailedToParseAccountResponse);
                    }
                }
            }
        });
    }

    @Override
    public void sendSmsCode(final String phoneNumber,
                            final String csc,
                            final String type,
                            final CGAccount.SendSmsCodeListener smsCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "sendSmsCode");
        params.put("mobile", phoneNumber);
        params.put("csc", csc);
        params.put("type", type);
        // The device id is read from the currently shown activity when the request is built.
        params.put("device_id", DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity()));
        AccountApi.request(params, new AccountApi.ApiCallback() {
            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                        .methodName("sendSmsCode").eTag("sendSmsCode")
                        .eventParams("phoneNumber:" + phoneNumber)
                        .logs("sendSmsCode error = " + error.toString())
                        .build());

                // A null listener is allowed, in which case errors are only logged.
                if (smsCallback != null) {
                    smsCallback.onError(error);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder()
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("sendSmsCode").eTag("sendSmsCode")
                        .eventParams("phoneNumber:" + phoneNumber)
                        .currentState("success")
                        .logs("sendSmsCode success = " + data.toString())
                        .build());

                if (smsCallback != null) {
                    try {
                        // A success response without a result field is reported as
                        // FailedToParseAccountResponse instead of success.
                        String result = data.getString("result");
                        smsCallback.onSuccess(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        smsCallback.onError(CGError.FailedToParseAccountResponse);
                    }
                }
            }
        });
    }

    @Override
    public void changePassword(final String oldPassword, final String newPassword) {
        final Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("game_key", ContextUtils.getGameKey());
        params.put("method", "change_password");
        // The session fpid identifies which account's password changes; game_id and game_key come
        // from ContextUtils.
        params.put("fpid", CGSession.getInstance().getFpid());
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        AccountApi.request(params, new AccountApi.ApiCallback() {
            @Override
            public void onError(CGError error) {
                // only the parameter names are logged, never the passwords
                LogUtil.terminal(new CGNormalReportLog.Builder()
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                        .methodName("changePassword").eTag("change_password")
                        .eventParams(String.format("newPassword: %s", params.keySet()))
                        .logs(String.format("changePassword error : %s", error.toString()))
                        .build());
                account.onChangePasswordError(error);
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {

                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                            .methodName("changePassword").eTag("change_password")
                            .eventParams("newPassword:" + String.valueOf(params.keySet()))
                            .currentState("success")
                            .logs(String.format("changePassword success = %s", data.toString()))
                            .build());
                    // The change is reported as pending with the fpid from the response. A
                    // response without fpid becomes FailedChangePassword.
                    String fpid = data.getString("fpid");
                    account.onChangePasswordPending(fpid);

                } catch (JSONException e) {
                    e.printStackTrace();
                    account.onChangePasswordError(CGError.FailedChangePassword);
                }
            }
        });
    }



    @Override
    public void tryLogin(final CGAccountType accountType, final Map<String, String> params) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                .logLevel(CGLog.LogLevel.d)
                .logs("tryLogin").build());
        // Login is done through repository.bind with the last argument set to true. The success
        // path logs the user login, refreshes account info and notifies the account.
        repository.bind(accountType, params, new CGAccount.tryBind() {
            @Override
            public void tryBindSuccess(CGSession session) {
                // The login is recorded with the new session's fpid before any callback runs.
                CGSdk.logUserLogin(session.getFpid());
                getAccountInfo(false);

                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                // false marks this as a login result, as opposed to the bind result reported by
                // the social bind flows.
                account.onBindOrLoginSuccessByDelegate(false, session);

                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("tryLogin tryBindSuccess:" + session.toJsonString()).build());
                // refreshSession ends in getAccountInfo as well, after any social profile update.
                refreshSession(session);
                // pendingSocialInfo is set by the social bind flows before they reach this step.
                // It is traced once with social_type added and set to null only if the trace
                // succeeds.
                if (null != pendingSocialInfo){
                    try {
                        pendingSocialInfo.put("social_type", accountType.getSocialType().toLowerCase());
                        new BiKpiDscDataEvent(pendingSocialInfo).trace();
                        pendingSocialInfo = null;
                    }catch (Exception e){
                        e.fillInStackTrace();
                    }

                }


            }

            @Override
            public void tryBindError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("tryLogin tryBindError").build());

                // When the current session belongs to the Platform group, a bind error still ends
                // as a login success with the existing session.
                if (getSession().getAccountType().getGroup().equals(CGAccountType.Platform.getGroup())) {
                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                    account.onLoginSuccessByDelegate(getSession());
                    return;
                }

                // Other groups get a bind-or-login error carrying the repository's error.
                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + getSession().toJsonString(), 0);
                account.onBindOrLoginErrorsByDelegate(error);
            }
        }, true);

    }

    @Override
    public void getAccountInfo(boolean fromBind) {
        // Without a logged-in user, nothing is sent and no callback is made.
        if (CGAccount.getInstance().isUserLoggedIn()) {
            CGSession session = getSession();

            final Map<String, String> params = new HashMap<>();
            params.put("game_id", ContextUtils.getGameId());
            params.put("fpid", session.getFpid());
            params.put("method", "get_account_info");
            // Social sessions add their platform. "fb" is sent as "fb-business" and any other
            // platform name is sent unchanged, together with the stored sns name.
            if (session.getAccountType().getGroup().equals(CGAccountType.Group.Social)){

                String platfrom = session.getAccountType().getSocialPlatform();
                params.put("social_type",(platfrom.equals("fb"))?"fb-business":platfrom);
                params.put("platform_name", getSession().getSnsName());
            }

            AccountApi.request(params, false,new AccountApi.ApiCallback() {
                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .methodName("bindSocialInfo").eTag("account-bind-callback")
                            .eventParams(params.toString())
                            .logs("get_account_info, bindSocialInfo onerror:" + error.toJsonString())
                            .build());

                    // A failed request reports failure without touching CGSdk's bind list.
                    account.onBindSocialInfo(fromBind, false, null);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    // The params are passed along only for logging in applyBindSocialInfo.
                    applyBindSocialInfo(data, params, fromBind);//start building bindList
                }
            });

        }
    }

    @Override
    public void openSession() {
        // Re-authenticates the existing session's social account. The new social identity is
        // compared with the one stored in the session before any login is sent.
        final CGAccountType accountType = getSession().getAccountType();
        CGSdk.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                try {
                    // Built in the same "platform:uid" form as platform_id in buildAccountParams,
                    // so it can be compared with the stored snsId.
                    String snsId = String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid"));
                    String snsToken = user.getString("access_token");
                    String snsName = null;
                    if (user.has("name")) {
                        snsName = user.getString("name");
                    }

                    // The same social identity logs in again with the fresh token. A different one
                    // is written into the session and the mismatch window is shown instead.
                    if (snsId.equals(getSession().getSnsId())) {
                        Map<String, String> params = buildAccountParams(accountType, user);
                        repository.login(accountType, params);
                    } else {
                        CGSession session = getSession();
                        session.setSnsId(snsId);
                        session.setSnsAccessToken(snsToken);
                        session.setSnsName(snsName);
                        WindowManager.getInstance().showAccountMismatch();
                    }

                    // The BI event is traced in both the matching and the mismatching case.
                    user.put("social_type", accountType.getSocialType().toLowerCase());
                    new BiKpiDscDataEvent(user).trace();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, such as a missing uid or token, reports a failed
                    // open-session. The success path leaves reporting to the repository or the
                    // mismatch window.
                    account.onOpenSession(false);
                }
            }

            @Override
            public void onError(CGError err) {
                account.onOpenSession(false);
            }
        });
    }

    @Override
    public void bindOrLogin(CGAccountType platformType) {
        // Unlike tryBindElseLogin, a null type is caught here before its social type is read.
        if (platformType == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("occur an error!account type is null!").build());
            return ;
        }

        if (!isLoggedIn() || platformType.equals(CGAccountType.Express)) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback")
                    .eventParams(platformType.getSocialType())
                    .logs("User is not logged in or wrong account type").build());
            return;
        }
        // Only Social-group types are handled, after the social layer is logged out of this
        // platform.
        if (platformType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", platformType.getSocialType());
            CGSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
            CGSdk.loginSocial(platformType.getSocialType().toLowerCase(), new CGCallback() {
                @Override
                public void onSuccess(JSONObject user) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                            .methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback")
                            .eventParams(platformType.getSocialType()).currentState("success")
                            .logs("Social Login Success user info = " + user.toString())
                            .build());
                    try {
                        // Final so the bind callback below can modify and read the same params.
                        final Map<String, String> params = buildAccountParams(platformType, user);
                        user.put("social_type", platformType.getSocialType().toLowerCase());

                        // Unlike tryBindElseLogin, a bind error here does not retry as a login; it
                        // asks the user to confirm through the account callback.
                        repository.bind(platformType, params, new CGAccount.tryBind() {
                            @Override
                            public void tryBindSuccess(CGSession session) {

                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + session.toJsonString(), 1);
                                account.onBindOrLoginSuccessByDelegate(true, session);
                                refreshSession(session);
                                //add bi
                                new BiKpiDscDataEvent(user).trace();
                            }

                            @Override
                            public void tryBindError(CGError error) {
                                LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                                        .logLevel(CGLog.LogLevel.d).logs("tryBindError, error:" + error.toJsonString()).build());

                                // Error code 1109 blanks fpid, so the stored params and the
                                // confirm callback carry an empty fpid. For other codes, the fpid
                                // put in by buildAccountParams, if any, is kept.
                                if (1109 == error.getErrCode()) {
                                    params.put("fpid", "");
                                }

                                //make bundle params
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                // Stores the login type together with every request param under
                                // CGAccount.LOGIN_PARAMS, using the current activity.
                                data.put("login_type", platformType);
                                data.putAll(params);
                                LocalStorageUtils.writeObject(ContextUtils.getCurrentActivity(), CGAccount.LOGIN_PARAMS, data);

                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginWithConfirm:" + params.get("fpid"), 1);
                                // Kept so tryLogin's success path can trace the BI event for this
                                // social user.
                                pendingSocialInfo = user;
                                // params.get("fpid") is null when the session had no fpid at build
                                // time and no 1109 error occurred.
                                account.onBindOrLoginWithConfirmBYDelegate(params.get("fpid"));
                            }
                        }, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs("JSONException:"+ e.getMessage()).build());
                        // Parameter failures follow the same Platform-group rule as
                        // loginWithSocialSdk: the existing session is reported as a login success.
                        if (getSession().getAccountType().getGroup().equals(CGAccountType.Platform.getGroup())){

                            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                                    .methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback")
                                    .eventParams(platformType.getSocialType()).currentState("success")
                                    .logs("Social Login Success account type group = " + getSession().getAccountType().getGroup())
                                    .build());

                            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                            account.onLoginSuccessByDelegate(getSession());
                            return;
                        }


                        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                                .methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback")
                                .eventParams(platformType.getSocialType())
                                .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                                .logs("Social Login faile because of json exception info")
                                .build());

                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                        account.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                    }
                }

                @Override
                public void onError(CGError e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("onError:" + e.toJsonString()).build());
                    // A social SDK error in the Platform group also ends as a login success with
                    // the current session; other groups get the error.
                    if (getSession().getAccountType().getGroup().equals(CGAccountType.Platform.getGroup())){
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountPresenter", "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs(getSession().getAccountType() + " in").build());

                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        account.onLoginSuccessByDelegate(getSession());
                    }else {
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + e.toJsonString(), 0);
                        account.onBindOrLoginErrorsByDelegate(e);
                    }
                }
            });

        }
        }

    @Override
    public void handleSocialInfo(JSONObject data) {
        // Passes social info straight to the repository, the same call refreshSession makes after
        // a profile update.
        repository.socialLogin(data);
    }



}
