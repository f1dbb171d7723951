package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;

import java.util.HashMap;
import java.util.Map;

/**
 * Email sign-in: login, register, or the forgotten-password window.
 */
class EmailWindow extends BaseWindow {

    EmailWindow() {
        super(WindowId.Email, "fp__account_email");
        onClick("fp__account_login_button", () -> {
            Map<String, String> params = new HashMap<>();
            params.put("email", input("fp__account_email_input"));
            params.put("password", input("fp__account_password_input"));
            CGAccount.getInstance().login(CGAccountType.Email, params);
        });
        onClick("fp__account_register_button",
                () -> CGAccount.getInstance().register(input("fp__account_email_input"), input("fp__account_password_input")));
        onClick("fp__account_forgot_password_button", () -> WindowManager.getInstance().showResetPassword());
        onClick("fp__account_close_button", this::dismiss);
    }
}
