/*
 * Declares the account operations the presenter carries out; every method returns void, so results
 * come back through the callbacks passed in or by means outside these signatures. Phone flows pair
 * validateCaptcha, whose TokenCallback yields the token, with sendSmsCode and its listener.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

/**
 * What CGAccount asks of the account logic: sign-ins, sign-ups and binds, the session, passwords,
 * SMS codes and the bound platforms.
 */
public interface AccountPresenter {

    /** The answer of a captcha check: the token that proves the SMS code. */
    interface TokenCallback {
        void onTokenCallBackSuccess(String token);

        void onTokenCallBackError(CGError error);
    }

    void loginWithCredentials(CGAccountType accountType, Map<String, String> params);

    void login(CGAccountType accountType, Map<String, String> params);

    void signUp(CGAccountType accountType, Map<String, String> params);

    void logout();

    void tryBindElseLogin(CGAccountType platformType);

    void validateCaptcha(MobileLoginBean loginBean, String type, TokenCallback tokenCallback);

    void sendSmsCode(String phoneNumber, String csc, String type, CGAccount.SendSmsCodeListener smsCallback);

    void changePassword(String oldPassword, String newPassword);

    void tryLogin(CGAccountType accountType, Map<String, String> params);

    void getAccountInfo(boolean fromBind);

    void openSession();

    void bindOrLogin(CGAccountType platformType);

    void handleSocialInfo(JSONObject data);
}
