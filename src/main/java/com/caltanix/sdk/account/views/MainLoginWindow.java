/*
 * Builds the login screen from CGAccount's flags. Guest and email buttons are hidden per config,
 * mobile is always shown, and one button per recognised social type is added at run time, each
 * logging in with that type. Closing dismisses the window before telling CGAccount the player
 * backed out.
 */
package com.caltanix.sdk.account.views;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.utils.ContextUtils;

import java.util.Collections;
import java.util.List;

/**
 * The main login: a button per way to sign in that the config enables (guest, email, mobile, each
 * social platform of the social module), and the privacy and terms links when they are enabled.
 * Leaving it cancels the login.
 */
class MainLoginWindow extends BaseWindow {

    MainLoginWindow() {
        super(WindowId.MainLogin, "fp__account_main_login");
        final CGAccount account = CGAccount.getInstance();
        // GONE rather than INVISIBLE, so a hidden button leaves no gap in the layout.
        find("fp__account_guest_button").setVisibility(account.showGuest ? View.VISIBLE : View.GONE);
        onClick("fp__account_guest_button", () -> account.login(CGAccountType.Express));
        find("fp__account_email_button").setVisibility(account.showEmail ? View.VISIBLE : View.GONE);
        onClick("fp__account_email_button", account::loginEmail);
        onClick("fp__account_mobile_button", () -> account.login(CGAccountType.Mobile));
        LinearLayout social = find("fp__account_social_buttons");
        for (String name : socialTypes()) {
            // Names that CGAccountType.fromString does not map give null and get no button.
            final CGAccountType type = CGAccountType.fromString(name);
            if (type != null) {
                Button button = new Button(view.getContext());
                button.setText(type.name());
                button.setTag(type);
                button.setOnClickListener(v -> account.login(type));
                social.addView(button);
            }
        }
        // One flag governs both links: they are shown together or hidden together.
        int links = account.isPolicyEnable() ? View.VISIBLE : View.GONE;
        find("fp__account_privacy_link").setVisibility(links);
        find("fp__account_terms_link").setVisibility(links);
        onClick("fp__account_privacy_link", () -> open(account.getPrivacyUrl()));
        onClick("fp__account_terms_link", () -> open(account.getTermsUrl()));
        onClick("fp__account_close_button", () -> {
            dismiss();
            account.backOnmainLoginUI();
        });
    }

    /** The social platforms of the social module; none without it. */
    static List<String> socialTypes() {
        List<String> types = CGSdk.getSocialTypeList();
        // A null list becomes an empty one, so callers can loop without a check; TypeButtonsWindow
        // relies on this too.
        return types == null ? Collections.<String>emptyList() : types;
    }

    private static void open(String url) {
        // Hands the link to whichever app handles ACTION_VIEW for it.
        ContextUtils.getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
