package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards a reset-password response to the listener held by the token callback. With a null
 * listener, both outcomes are dropped.
 */
class ResetMobilePasswordApiCallback implements AccountApi.ApiCallback {

    final ResetMobilePasswordTokenCallback wrapper;

    ResetMobilePasswordApiCallback(final ResetMobilePasswordTokenCallback wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onSuccess(JSONObject data) {
        if (wrapper.listener != null) {
            try {
                /** Get fpid from async api calling **/
                CGLogUtil mLogUtil = CGAccount.mLogUtil;
                // The new password appears in the log only as a mask.
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("resetPasswordMobile")
                        .eTag("resetPasswordMobile")
                        .eventParams("newPassword:******")
                        .currentState("success")
                        .logs("resetPasswordMobile success = " + data.toString())
                        .build());
                // A response without fpid throws and is reported as FailedToParseAccountResponse
                // instead of success.
                String fpid = data.getString("fpid");
                wrapper.listener.onSuccess(fpid);
            } catch (JSONException e) {
                e.printStackTrace();
                wrapper.listener.onError(CGError.FailedToParseAccountResponse);
            }
        }
    }

    @Override
    public void onError(CGError error) {
        CGAccount.ResetMobilePasswordListener listener = wrapper.listener;
        if (listener != null) {
            // The listener is told before the error is logged.
            listener.onError(error);
            CGLogUtil mLogUtil = CGAccount.mLogUtil;
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("resetPasswordMobile")
                    .eTag("resetPasswordMobile")
                    .eventParams("newPassword:******")
                    .logs("resetPasswordMobile error = " + error.toString())
                    .build());
        }
    }
}
