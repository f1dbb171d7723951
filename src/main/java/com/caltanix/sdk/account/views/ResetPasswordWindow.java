/*
 * Submit sends the trimmed email to CGAccount. The window stays open until WindowManager closes it
 * on a pending reset and shows the sent message.
 */
package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;

/**
 * A forgotten email password: the passport mails a reset.
 */
class ResetPasswordWindow extends BaseWindow {

    ResetPasswordWindow() {
        super(WindowId.ResetPassword, "fp__account_reset_password");
        onClick("fp__account_submit_button", () -> CGAccount.getInstance().resetPassword(input("fp__account_email_input")));
        onClick("fp__account_close_button", this::dismiss);
    }
}
