/*
 * Handles account login, binding to a further account, refreshing a social profile and restoring a
 * stored session, all against the account server, and keeps the shared CGSession singleton in step
 * with each reply. login and bind send the caller's params through AccountApi.request. On a reply
 * they either reject an account whose fpid differs from the local one while a session exists, or
 * clear the session, refill it from params and reply, and persist it. login then reports to the
 * CGAccount listeners, and bind reports to its tryBind callback. restoreSession decides at startup
 * whether a stored session opens as logged out, is trusted as is, or is checked through
 * checkSessionOnServer. Every entry point returns early, with no callback, when the session
 * singleton is null.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private subclass of AccountHandlerBase. checkSessionOnServer is its only method here
 * that is not an override, and restoreSession is its only caller in this class.
 */
class AccountLoginHandler extends AccountHandlerBase {

    /**
     * Captured once when the class loads and shared by every method and every async callback here,
     * so all of them read and write the same session object.
     */
    static private CGSession session = CGSession.getInstance();
    /**
     * Every log call in this class goes through this logger, tagged with the "account" module and
     * the class's simple name.
     */
    private static CGLogUtil logger = new CGLogUtil("account", AccountLoginHandler.class.getSimpleName());

    // Copy of the server response without the session key, for logging.
    private static String withoutSessionKey(JSONObject user) {
        // Reparses the reply's text into a separate JSONObject, so removing session_key leaves the
        // caller's object intact; callers read session_key from that object afterwards. If
        // serialising or parsing fails, the log line gets an empty string instead.
        try {
            JSONObject copy = new JSONObject(user.toString());
            copy.remove("session_key");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Logs the social SDK out before session.clear(), while the session can still report its
     * account type and social_type. Accounts outside the Social group only have the local session
     * cleared.
     */
    @Override
    public void logout() {
        if (null == session) {
            return;
        }
        final CGAccountType accountType = session.getAccountType();
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle extra = new Bundle();
            extra.putString("social_type", accountType.getSocialType());
            CGSdk.callApi("Social.logout", new Class[] {Bundle.class}, extra);
        }

        session.clear();
    }

    /**
     * Login state and fpid are captured before the request, so the reply is judged against the
     * session as it was when login started. A true alreadyHasSession makes this call act as
     * binding a further account: success and failure then go to the bind listeners instead of the
     * login ones.
     */
    @Override
    protected void login(final CGAccountType accountType, final Map<String, String> params) {

        if (null == session) {
            return;
        }
        final boolean alreadyHasSession = session.isLoggedIn();
        final String localFpid = session.getFpid();

        AccountApi.request(params, new AccountApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                // Copies the request params into JSON and drops access_token, so the token is left
                // out of this log line. The reply is logged through withoutSessionKey so its
                // session key is left out too.
                final JSONObject requestParams = new JSONObject(params);
                requestParams.remove("access_token");
                logger.logToTerminal(logger.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(requestParams.toString())
                        .currentState("success")
                        .logs("[caltanix] login:" + withoutSessionKey(user))
                        .build());
                try {
                    // The account is already bound to another fpid
                    if (alreadyHasSession && user.has("fpid") && !localFpid.equals(user.getString("fpid"))) {
                        // Reached only when a session already existed and the reply names a
                        // different fpid. The session is left untouched and onBindAccountError
                        // gets an error whose extra is JSON holding platform_id and bound_id when
                        // present. Example: local fpid "A", reply fpid "B" and params platform_id
                        // "P" give {"platform_id":"P","bound_id":"B"}.
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            Bundle extra = new Bundle();
                            extra.putString("social_type", accountType.getSocialType());
                            CGSdk.callApi("Social.logout", new Class[] {Bundle.class}, extra);
                        }

                        CGError error;
                        JSONObject extra = new JSONObject();
                        if (params.containsKey("platform_id")) {
                            extra.put("platform_id", params.get("platform_id"));
                        }
                        if (!TextUtils.isEmpty(user.getString("fpid"))) {
                            extra.put("bound_id", user.getString("fpid"));
                        }
                        // Google, Facebook and Naver get their own error constants; every other
                        // account type gets the generic AccountBoundToOther.
                        switch (accountType) {
                            case Google:
                                error = CGError.GoogleAccountBoundToOther;
                                break;
                            case Facebook:
                                error = CGError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                error = CGError.NaverAccountBoundToOther;
                                break;
                            default:
                                error = CGError.AccountBoundToOther;
                                break;
                        }
                        error.setExtra(extra.toString());
                        CGAccount.getInstance().onBindAccountError(error);
                        return;
                    }

                    // From here the old session is discarded and rebuilt. If fpid, session_key or
                    // session_expire_in is missing from the reply, getString or getLong throws
                    // JSONException after clear() has run. The session then stays cleared and
                    // unpersisted, and the catch block reports the failure.
                    session.clear();
                    session.initAccountType(accountType);
                    // socialType is set only for the Social group, from params, and the Email
                    // group, as "email". Other groups pass null to
                    // ContextUtils.getCurrentUser().update below.
                    String socialType = null;
                    // Social identity fields come from the request params, not from the server
                    // reply.
                    if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                        session.setSnsId(params.get("platform_id"));
                        session.setSnsPlatform(accountType.name());
                        session.setSnsName(params.get("platform_name"));
                        session.setSnsAccessToken(params.get("access_token"));
                        session.setEmail(params.get("platform_email"));
                        socialType = params.get("social_type");
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                        session.setEmail(params.get("email"));
                        socialType = "email";
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Express) || accountType.getGroup().equals(CGAccountType.Group.Platform)) {
                        if (user.has("email") && !user.isNull("email")) {
                            if (LibStringUtil.isEmail(user.getString("email"))) {
                                session.setEmail(user.getString("email"));
                            }
                        }
                        if (user.has("mobile") && !TextUtils.isEmpty(user.getString("mobile"))) {
                            session.setMobile(user.getString("mobile"));
                        }
                        if (user.has("csc") && !TextUtils.isEmpty(user.getString("csc"))) {
                            session.setCsc(user.getString("csc"));
                        }
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
                        // Mobile accounts take mobile and csc from the request params.
                        session.setMobile(params.get("mobile"));
                        session.setCsc(params.get("csc"));
                    }

                    session.setFpid(user.getString("fpid"));
                    session.setSessionKey(user.getString("session_key"));
                    // Expiry is stored as an absolute time in seconds: the current milliseconds
                    // divided by 1000, plus the reply's lifetime. Example: currentTimeMillis
                    // 5,000,000 and session_expire_in 3600 give 5,000 + 3,600 = 8,600.
                    session.setExpireOn(System.currentTimeMillis() / 1000 + user.getLong("session_expire_in"));
                    session.setState(CGSession.State.Active);

                    // Local account_email mirrors the reply. An absent or JSON-null email wipes
                    // the stored value, so a previous account's address does not remain.
                    if (user.has("email") && !user.isNull("email")) {
                        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "account_email", user.getString("email"));
                    } else {
                        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
                    }
                    // Persisted only after every field above is set, so a parse failure earlier
                    // never writes a half-filled session.
                    session.persist();

                    // created_ts arrives as seconds in a string; a missing key or "0" skips this
                    // block. It is stored with the fpid as JSON in milliseconds, so "1500" becomes
                    // 1,500,000. A non-numeric value makes Long.parseLong throw
                    // NumberFormatException, which the JSONException handler below does not catch.
                    if (user.has("created_ts") && !"0".equals(user.getString("created_ts"))) {
                        ContextUtils.getCurrentUser().update(socialType, session.getSnsId(), session.getEmail(), user.getString("created_ts"));
                        JSONObject createdTs = new JSONObject();
                        createdTs.put("fpid", session.getFpid());
                        long ts = Long.parseLong(user.getString("created_ts"), 10);
                        createdTs.put("created_ts", ts * 1000);
                        logger.logToTerminal(logger.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.d)
                                .logs("created_ts:" + createdTs.toString())
                                .build());
                        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "created_ts", createdTs.toString());
                    }

                    String fpid = user.getString("fpid");
                    // CGSdk.logNewUser runs only when the reply carries is_new as true. Both
                    // branches log the fpid for tracing.
                    if (user.has("is_new") && user.getBoolean("is_new")) {
                        logger.logToTerminal(logger.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-login-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("new_user fpid" + fpid)
                                .build());
                        CGSdk.logNewUser(fpid);
                    } else {
                        logger.logToTerminal(logger.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-login-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("not new_user fpid" + fpid)
                                .build());
                    }

                    // The same alreadyHasSession snapshot picks the listener: a first login
                    // reaches onLoginSuccess, and login over an existing session reaches
                    // onBindAccountSuccess.
                    if (!alreadyHasSession) {
                        logger.logToTerminal(logger.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-login-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("login success session:" + session.toJsonString())
                                .build());

                        CGAccount.getInstance().onLoginSuccess(session);
                    } else {
                        CGAccount.getInstance().onBindAccountSuccess(session);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logger.logToTerminal(logger.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .logs("onLoginError error ： " + e.getMessage())
                            .build());
                    if (!alreadyHasSession) {
                        CGAccount.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
                    } else {
                        CGAccount.getInstance().onBindAccountError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                logger.logToTerminal(logger.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .logs("login error:" + error.toJsonString())
                        .build());
                if (!alreadyHasSession) {
                    CGAccount.getInstance().onLoginError(error);
                } else {
                    CGAccount.getInstance().onBindAccountError(error);
                }
            }
        });
    }


    /**
     * When logoutFirst is set, a logout is reported and the bound-to-other check is skipped,
     * so the session is replaced by whatever account the server returns.
     */
    @Override
    protected void bind(final CGAccountType accountType, final Map<String, String> params, final CGAccount.tryBind callback, final boolean logoutFirst) {
        // Snapshots state before the request, as login does, but reports only to callback. With a
        // null callback, a success still rebuilds and persists the session, and a failure is only
        // logged.
        if (null == session) {
            return;
        }
        final boolean alreadyHasSession = session.isLoggedIn();
        final String localFpid = session.getFpid();

        AccountApi.request(params, new AccountApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                logger.logToTerminal(logger.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("[caltanix] login:" + withoutSessionKey(user))
                        .build());

                try {
                    // With logoutFirst, CGSdk.logUserLogout is reported before session.clear()
                    // further down replaces the session.
                    if (logoutFirst) {
                        CGSdk.logUserLogout();
                    } else {
                        // The account is already bound to another fpid
                        if (alreadyHasSession && user.has("fpid") && !localFpid.equals(user.getString("fpid"))) {
                            // The social SDK is logged out only when there is no callback; with a
                            // callback the social SDK is left logged in.
                            if (accountType.getGroup().equals(CGAccountType.Group.Social) && null == callback) {
                                Bundle extra = new Bundle();
                                extra.putString("social_type", accountType.getSocialType());
                                CGSdk.callApi("Social.logout", new Class[]{Bundle.class}, extra);
                            }

                            CGError error;
                            String platformId = null;
                            if (params.containsKey("platform_id")) {
                                platformId = params.get("platform_id");
                            }
                            switch (accountType) {
                                case Google:
                                    error = CGError.GoogleAccountBoundToOther;
                                    break;
                                case Facebook:
                                    error = CGError.FacebookAccountBoundToOther;
                                    break;
                                case Twitter:
                                    error = CGError.GoogleAccountBoundToOther;
                                    break;
                                case Naver:
                                    error = CGError.NaverAccountBoundToOther;
                                    break;
                                default:
                                    error = CGError.AccountBoundToOther;
                                    break;
                            }
                            // The error extra here is the bare platform_id string, or null when
                            // params lacks it. login uses a JSON object instead.
                            error.setExtra(platformId);

                            // Writes the bound fpid into the caller's params map before
                            // tryBindError, so the caller can read it from that map. The map must
                            // be mutable; an unmodifiable map makes put throw
                            // UnsupportedOperationException.
                            String fpidStr = user.getString("fpid");
                            if (fpidStr != null) {
                                params.put("fpid", fpidStr);
                            } else {
                                params.put("fpid", "");
                            }
                            if (null != callback) {
                                callback.tryBindError(error);
                            }
                            return;
                        }
                    }

                    // Rebuilds the session as login does, with the same effect if a required reply
                    // field is missing. Here only the Express group reads contact fields from the
                    // reply; other groups outside Social, Email and Mobile get only the fields set
                    // after this chain.
                    session.clear();
                    session.initAccountType(accountType);
                    String socialType = null;
                    if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                        session.setSnsId(params.get("platform_id"));
                        session.setSnsPlatform(accountType.name());
                        session.setSnsName(params.get("platform_name"));
                        session.setSnsAccessToken(params.get("access_token"));
                        session.setEmail(params.get("platform_email"));

                        socialType = params.get("social_type");
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                        session.setEmail(params.get("email"));
                        socialType = "email";
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
                        if (user.has("email") && !user.isNull("email")) {
                            if (LibStringUtil.isEmail(user.getString("email"))) {
                                session.setEmail(user.getString("email"));
                            }
                        }

                        // Mobile is accepted whenever it is non-null, even if empty, while csc
                        // must be non-empty.
                        if (user.has("mobile") && !user.isNull("mobile")) {
                            session.setMobile(user.getString("mobile"));
                        }

                        if (user.has("csc") && !TextUtils.isEmpty(user.getString("csc"))) {
                            session.setCsc(user.getString("csc"));
                        }
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
                        session.setMobile(params.get("mobile"));
                        session.setCsc(params.get("csc"));
                    }

                    session.setFpid(user.getString("fpid"));
                    session.setSessionKey(user.getString("session_key"));
                    session.setExpireOn(System.currentTimeMillis() / 1000 + user.getLong("session_expire_in"));
                    session.setState(CGSession.State.Active);

                    if (user.has("email") && !user.isNull("email")) {
                        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "account_email", user.getString("email"));
                    } else {
                        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
                    }
                    session.persist();

                    if (user.has("created_ts") && !"0".equals(user.getString("created_ts"))) {
                        ContextUtils.getCurrentUser().update(socialType, session.getSnsId(), session.getEmail(), user.getString("created_ts"));
                        JSONObject createdTs = new JSONObject();
                        createdTs.put("fpid", session.getFpid());
                        long ts = Long.parseLong(user.getString("created_ts"), 10);
                        createdTs.put("created_ts", ts * 1000);
                        logger.logToTerminal(logger.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.d)
                                .logs("created_ts:" + createdTs.toString())
                                .build());
                        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "created_ts", createdTs.toString());
                    }

                    String fpid = user.getString("fpid");
                    if (user.has("is_new") && user.getBoolean("is_new")) {
                        logger.logToTerminal(logger.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-bind-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("new_user fpid :" + fpid)
                                .build());
                        CGSdk.logNewUser(fpid);
                    } else {
                        logger.logToTerminal(logger.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-bind-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("not new_user fpid :" + fpid)
                                .build());
                    }

                    // Bind results always go to the supplied callback, if any, and never to the
                    // CGAccount login or bind listeners.
                    if (null != callback) {
                        callback.tryBindSuccess(session);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logger.logToTerminal(logger.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .logs("onLoginError error  =" + e.getMessage())
                            .build());
                    // A parse failure after session.clear() leaves the session cleared. Only the
                    // callback, when present, is told.
                    if (null != callback) {
                        callback.tryBindError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                logger.logToTerminal(logger.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(error.getErrCode())
                        .logs("login error:" + error.toJsonString())
                        .build());
                // Server or network failure: the session is untouched, and only a non-null
                // callback hears of it.
                if (null != callback) {
                    callback.tryBindError(error);
                }

            }
        });
    }

    @Override
    protected void socialLogin(JSONObject user) {
        // Refreshes email and display name of the current social session from a social SDK user
        // object, without a server call and without persisting. The expected sns id is "<social
        // platform>:<uid>", so platform "P" and uid "42" give "P:42"; a mismatch returns with no
        // change. A missing uid throws JSONException, which is only logged.
        if (null == session) {
            return;
        }
        CGAccountType accountType = session.getAccountType();
        logger.logToTerminal(logger.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login")
                .eTag("account-login-callback")
                .eventParams(accountType.getSocialType())
                .currentState("success")
                .logs("Social Login Success user.toJson = " + user.toString())
                .build());

        try {
            String snsId = String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid"));
            if (!snsId.equals(session.getSnsId())) {
                return;
            }

            if (user.has("email")) {
                session.setEmail(user.getString("email"));
            }
            if (user.has("name")) {
                session.setSnsName(user.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.logToTerminal(logger.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .errorCode(CGError.ErrorUnspecific.getErrCode())
                    .methodName("login")
                    .eTag("account-login-callback")
                    .eventParams(accountType.getSocialType())
                    .logs("Social Login error ： " + e.getMessage())
                    .build());
        }
    }

    @Override
    protected void restoreSession() {
        if (null == session) {
            return;
        }
        // A zero or negative expiry counts as no stored session: the state becomes Opened and
        // onOpenSession reports false.
        if (session.getExpireOn() <= 0) {
            session.setState(CGSession.State.Opened);
            CGAccount.getInstance().onOpenSession(false);
            return;
        }

        // With session checking enabled on CGAccount, the server decides asynchronously. Otherwise
        // the local isLoggedIn() result is reported without comparing expireOn to the current
        // time.
        boolean checkSessionEnable = CGAccount.getInstance().isEnableCheckSession();
        if (checkSessionEnable) {
            checkSessionOnServer();
        } else {
            CGAccount.getInstance().onOpenSession(session.isLoggedIn());
        }
    }

    protected void checkSessionOnServer() {
        // Sends method check_session with the stored session key. Each outcome ends in one
        // onOpenSession call, except a logged-out social user with switching to the bound account
        // enabled. That case calls needSocialReLogin() instead.
        if (null == session) {
            return;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("method", "check_session");
        params.put("session_key", session.getSessionKey());

        // Read before the request and null-checked in the callbacks, since a stored session may
        // carry no account type.
        CGAccountType accountType = session.getAccountType();
        AccountApi.request(params, true, new AccountApi.ApiCallback() {

            @Override
            public void onError(CGError error) {
                logger.logToTerminal(logger.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .errorCode(error.getErrCode())
                        .logs("session check error：" + error.toJsonString())
                        .build());
                // On a failed check the stored session data is kept, unlike the fpid-mismatch
                // path. The state drops to Opened and the session is reported as not logged in.
                session.setState(CGSession.State.Opened);
                CGAccount.getInstance().onOpenSession(false);
            }

            @Override
            public void onSuccess(JSONObject user) {
                logger.logToTerminal(logger.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .eventParams((accountType != null) ? accountType.getSocialType() : null)
                        .logs("session check：" + user.toString())
                        .build());
                try {
                    // The server must echo the local fpid. A missing or different fpid clears the
                    // session and reports false.
                    if (user.has("fpid") && user.getString("fpid").equals(session.getFpid())) {
                        if (accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())) {
                            Bundle extra = new Bundle();
                            extra.putString("social_type", accountType.getSocialType());
                            // For social accounts, a valid server session is not enough: the
                            // social module, reached through CGSdk.callApi, must also report its
                            // user logged in. Its result is cast to boolean.
                            boolean isLogined = (boolean)CGSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, extra);
                            if (isLogined) {
                                session.setState(CGSession.State.Active);
                                CGAccount.getInstance().onOpenSession(true);
                            } else {
                                // The social login has lapsed, so the session is marked Opened.
                                // With switching to the bound account enabled, needSocialReLogin()
                                // is called; otherwise onOpenSession reports false.
                                session.setState(CGSession.State.Opened);
                                boolean enableSwitchToBoundAccount = CGAccount.getInstance().isEnableSwitchToBoundAccount();
                                if (enableSwitchToBoundAccount) {
                                    CGAccount.getInstance().needSocialReLogin();
                                } else {
                                    logger.logToTerminal(logger.setBuilder()
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("checkSessionToNet")
                                            .eTag("check_session")
                                            .eventParams((accountType != null) ? accountType.getSocialType() : null)
                                            .logs("Social session expired")
                                            .build());
                                    CGAccount.getInstance().onOpenSession(false);
                                }
                            }
                        } else {
                            session.setState(CGSession.State.Active);
                            CGAccount.getInstance().onOpenSession(true);
                        }
                    } else {
                        session.clear();
                        CGAccount.getInstance().onOpenSession(false);
                    }
                } catch (JSONException e) {
                    // A malformed reply is treated like a mismatch: the state is set to Opened,
                    // the session is cleared and the open is reported as not logged in.
                    e.printStackTrace();
                    session.setState(CGSession.State.Opened);
                    session.clear();
                    CGAccount.getInstance().onOpenSession(false);
                }
            }
        });
    }

}
