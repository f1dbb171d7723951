/*
 * Builds its buttons at construction: email and mobile always come first, then every social name
 * CGAccountType recognises, in the social module's order. Each click hands the type to the
 * subclass's choose callback. The layout must hold a LinearLayout with the type buttons id.
 */
package com.caltanix.sdk.account.views;

import android.widget.Button;
import android.widget.LinearLayout;

import com.caltanix.sdk.account.CGAccountType;

import java.util.function.Consumer;

/**
 * A window with a button per account type the player can choose: email, mobile and each social
 * platform of the social module.
 */
abstract class TypeButtonsWindow extends BaseWindow {

    TypeButtonsWindow(WindowId id, String layoutName, Consumer<CGAccountType> choose) {
        super(id, layoutName);
        LinearLayout buttons = find("fp__account_type_buttons");
        for (CGAccountType type : new CGAccountType[]{CGAccountType.Email, CGAccountType.Mobile}) {
            addButton(buttons, type, choose);
        }
        for (String name : MainLoginWindow.socialTypes()) {
            // Unknown names are skipped rather than given a button.
            CGAccountType type = CGAccountType.fromString(name);
            if (type != null) {
                addButton(buttons, type, choose);
            }
        }
        onClick("fp__account_close_button", this::dismiss);
    }

    private void addButton(LinearLayout buttons, final CGAccountType type, final Consumer<CGAccountType> choose) {
        Button button = new Button(view.getContext());
        button.setText(type.name());
        button.setTag(type);
        button.setOnClickListener(v -> choose.accept(type));
        buttons.addView(button);
    }
}
