/*
 * Bridges the captcha token step to the reset request. When AccountPresenter hands over a token,
 * the bean's number, calling code and new password go with it to AccountApi as a
 * resetPasswordMobile call. Its reply is handled by ResetMobilePasswordApiCallback, which is given
 * this object.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Resets a mobile account's password once the SMS code's captcha check gave its token; the
 * outcome goes to the listener.
 */
class ResetMobilePasswordTokenCallback implements AccountPresenter.TokenCallback {
    /**
     * Not private, so code in this package holding the callback, such as the
     * ResetMobilePasswordApiCallback it is passed to, can read it.
     */
    final CGAccount.ResetMobilePasswordListener listener;
    private final MobileLoginBean bean;

    ResetMobilePasswordTokenCallback(CGAccount account, MobileLoginBean bean, CGAccount.ResetMobilePasswordListener listener) {
        this.bean = bean;
        this.listener = listener;
    }

    @Override
    public void onTokenCallBackSuccess(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "resetPasswordMobile");
        params.put("mobile", bean.mobile);
        params.put("csc", bean.csc);
        params.put("password", bean.password);
        params.put("token", token);
        AccountApi.request(params, new ResetMobilePasswordApiCallback(this));
    }

    @Override
    public void onTokenCallBackError(CGError error) {
        // A null listener makes a token error silent.
        if (listener != null) {
            listener.onError(error);
        }
    }
}
