/*
 * As in the mismatch window, each button dismisses this window before calling CGAccount, either to
 * sign in to the social platform again or to report the cancel. The stack no longer holds it when
 * the account code reacts.
 */
package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;

/**
 * The session's social platform is signed out: sign in to it again, or go on as a guest.
 */
class SwitchToBoundAccountWindow extends BaseWindow {

    SwitchToBoundAccountWindow() {
        super(WindowId.SwitchToBoundAccount, "fp__account_switch_to_bound");
        onClick("fp__account_relogin_button", () -> {
            dismiss();
            CGAccount.getInstance().socialReLogin();
        });
        onClick("fp__account_cancel_button", () -> {
            dismiss();
            CGAccount.getInstance().onSwitchToSocialLoginCancel();
        });
    }
}
