package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;

/**
 * Binding the account to another way to sign in.
 */
class BindWindow extends TypeButtonsWindow {

    BindWindow() {
        super(WindowId.Bind, "fp__account_bind", type -> CGAccount.getInstance().bind(type));
    }
}
