/*
 * Logout is called before login on each choice, so the current session is ended before the new
 * sign-in starts.
 */
package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;

/**
 * Switching to another account: the player signs out and signs in with the way chosen.
 */
class SwitchAccountWindow extends TypeButtonsWindow {

    SwitchAccountWindow() {
        super(WindowId.SwitchAccount, "fp__account_switch", type -> {
            CGAccount.getInstance().logout();
            CGAccount.getInstance().login(type);
        });
    }
}
