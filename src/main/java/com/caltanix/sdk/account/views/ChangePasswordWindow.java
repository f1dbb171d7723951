/*
 * Submit passes the trimmed old and new passwords to CGAccount and leaves the window open;
 * WindowManager closes it once the change is reported as pending.
 */
package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;

/**
 * Changing the account's password.
 */
class ChangePasswordWindow extends BaseWindow {

    ChangePasswordWindow() {
        super(WindowId.ChangePassword, "fp__account_change_password");
        onClick("fp__account_submit_button",
                () -> CGAccount.getInstance().changePassword(input("fp__account_old_password_input"), input("fp__account_new_password_input")));
        onClick("fp__account_close_button", this::dismiss);
    }
}
