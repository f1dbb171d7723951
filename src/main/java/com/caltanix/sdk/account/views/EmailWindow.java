/*
 * Wires the email form to CGAccount. Login and bind send the email and password as a params map,
 * while a fresh register passes them as two strings. Every click reads the fields anew, so edits
 * made after a failed try are picked up.
 */
package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;

import java.util.HashMap;
import java.util.Map;

/**
 * Email sign-in: login, register (a bind while the player is signed in), or the
 * forgotten-password window.
 */
class EmailWindow extends BaseWindow {

    EmailWindow() {
        super(WindowId.Email, "fp__account_email");
        final CGAccount account = CGAccount.getInstance();
        onClick("fp__account_login_button", () -> account.login(CGAccountType.Email, credentials()));
        onClick("fp__account_register_button", () -> {
            // Only the sign-in state at the time of the click decides between bind and register.
            if (account.isUserLoggedIn()) {
                account.bind(CGAccountType.Email, credentials());
            } else {
                account.register(input("fp__account_email_input"), input("fp__account_password_input"));
            }
        });
        onClick("fp__account_forgot_password_button", () -> WindowManager.getInstance().showResetPassword());
        onClick("fp__account_close_button", this::dismiss);
    }

    /**
     * Keyed email and password, and built per call, so each request gets its own map.
     */
    private Map<String, String> credentials() {
        Map<String, String> params = new HashMap<>();
        params.put("email", input("fp__account_email_input"));
        params.put("password", input("fp__account_password_input"));
        return params;
    }
}
