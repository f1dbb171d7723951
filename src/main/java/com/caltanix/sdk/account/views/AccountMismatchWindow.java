/*
 * Both buttons first remove this window, then report the choice to CGAccount. The account code
 * therefore acts with the window already gone from WindowManager's stack.
 */
package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;

/**
 * The social platform is signed in as another user than the session's: continue with that user,
 * or cancel.
 */
class AccountMismatchWindow extends BaseWindow {

    AccountMismatchWindow() {
        super(WindowId.AccountMismatch, "fp__account_mismatch");
        onClick("fp__account_continue_button", () -> {
            dismiss();
            CGAccount.getInstance().onAccountMismatchContinue();
        });
        onClick("fp__account_cancel_button", () -> {
            dismiss();
            CGAccount.getInstance().onAccountMismatchCancel();
        });
    }
}
