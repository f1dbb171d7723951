/*
 * Email and mobile open their own credential windows on top of this one; every other type binds
 * straight away through CGAccount. The chosen type comes from a TypeButtonsWindow button.
 */
package com.caltanix.sdk.account.views;

import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;

/**
 * Binding the account to another way to sign in: email and mobile ask for their credentials in
 * their own windows, which bind while the player is signed in.
 */
class BindWindow extends TypeButtonsWindow {

    BindWindow() {
        super(WindowId.Bind, "fp__account_bind", type -> {
            if (type == CGAccountType.Email) {
                WindowManager.getInstance().showEmailAccount();
            } else if (type == CGAccountType.Mobile) {
                WindowManager.getInstance().showMobilelAccount();
            } else {
                CGAccount.getInstance().bind(type);
            }
        });
    }
}
