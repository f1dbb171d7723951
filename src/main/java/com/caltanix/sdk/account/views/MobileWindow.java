/*
 * Reads the mobile form afresh on each click. Send code asks CGAccount for an SMS code of the
 * unregistered kind, and login passes number, calling code and password. Register packs all four
 * fields, code included, into a MobileLoginBean.
 */
package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.bean.MobileLoginBean;

/**
 * Mobile sign-in: send an SMS code, login, or register with the code (a bind while the player is
 * signed in).
 */
class MobileWindow extends BaseWindow {

    MobileWindow() {
        super(WindowId.Mobile, "fp__account_mobile");
        final CGAccount account = CGAccount.getInstance();
        onClick("fp__account_send_code_button",
                () -> account.sendSmsCode(input("fp__account_mobile_input"), input("fp__account_csc_input"), CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED));
        onClick("fp__account_login_button",
                () -> account.loginMobile(input("fp__account_mobile_input"), input("fp__account_csc_input"), input("fp__account_password_input")));
        onClick("fp__account_register_button", () -> {
            MobileLoginBean bean = new MobileLoginBean();
            bean.mobile = input("fp__account_mobile_input");
            bean.csc = input("fp__account_csc_input");
            bean.code = input("fp__account_code_input");
            bean.password = input("fp__account_password_input");
            // The same bean serves both calls; only the sign-in state picks which.
            if (account.isUserLoggedIn()) {
                account.bindMobile(bean);
            } else {
                account.registerMobile(bean);
            }
        });
        onClick("fp__account_close_button", this::dismiss);
    }
}
