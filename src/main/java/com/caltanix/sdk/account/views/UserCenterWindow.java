/*
 * Builds the account center panel. The constructor looks up its views by resource name in the
 * current activity and wires each button to the account singleton or the window manager. It shows
 * the optional support, logout and fan page entries according to feature flags. It ends by calling
 * reload, which reads the current session to fill the ID line and the bound-account line, and to
 * decide which of the bind, change-password and switch buttons appear. Nothing here ever hides the
 * bind or switch buttons; only the change-password button is ever set to GONE.
 */
package com.caltanix.sdk.account.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSession;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserCenterWindow extends BaseWindow {
    private Button closeBtn;
    private Button bindBtn;
    private Button switchBtn;
    private Button changePasswordBtn;
    private Button supportBtn;
    private Button fanpageBtn;
    private TextView logoutClickable;
    private TextView fpidField;
    private TextView boundInfoField;

    public UserCenterWindow() {
        // this.view is read right after this call, so the superclass must have created it from the
        // named layout by this point.
        super(WindowId.UserCenter, "fp__account_user_center");
        Activity act = ContextUtils.getCurrentActivity();
        // Each view is found by resource name against the current activity and used unchecked
        // below, so every one of these names must exist in the layout.
        this.closeBtn = this.view.findViewById(ResourceUtils.getId(act, "fp__account_close_button"));
        this.bindBtn = this.view.findViewById(ResourceUtils.getId(act, "fp__account_bind_account_button"));
        this.switchBtn = this.view.findViewById(ResourceUtils.getId(act, "fp__account_switch_account_button"));
        this.changePasswordBtn = this.view.findViewById(ResourceUtils.getId(act, "fp__account_change_password_button"));
        this.supportBtn = this.view.findViewById(ResourceUtils.getId(act, "fp__account_support_button"));
        this.fanpageBtn = this.view.findViewById(ResourceUtils.getId(act, "fp__account_fanpage_button"));
        this.logoutClickable = this.view.findViewById(ResourceUtils.getId(act, "fp__account_logout_clickable"));
        this.fpidField = this.view.findViewById(ResourceUtils.getId(act, "fp__account_fpid"));
        this.boundInfoField = this.view.findViewById(ResourceUtils.getId(act, "fp__account_bound_info"));

        // A null transformation method stops the button from rewriting its label, such as the
        // all-caps form a theme may apply, so the text shows exactly as written.
        this.closeBtn.setTransformationMethod(null);
        this.bindBtn.setTransformationMethod(null);
        this.switchBtn.setTransformationMethod(null);
        this.changePasswordBtn.setTransformationMethod(null);
        this.supportBtn.setTransformationMethod(null);
        this.fanpageBtn.setTransformationMethod(null);

        this.logoutClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close hook runs before logout, and this handler does not dismiss the window
                // itself.
                CGAccount.getInstance().onCloseUserCenter();
                CGAccount.getInstance().logout();
            }
        });

        this.bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGAccount.getInstance().bind();
            }
        });

        this.switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showSwitchAccount();
            }
        });

        this.changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showChangePassword();
            }
        });

        this.closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queued account jobs run first, then the close hook, and only after both is the
                // window dismissed.
                CGAccount.getInstance().runJobsInQueue();
                CGAccount.getInstance().onCloseUserCenter();
                dismiss();
            }
        });

        // The support button is shown and wired only when that support helper is enabled;
        // otherwise it keeps the visibility the layout gives it.
        if (CGSdk.isModuleHelperEnabled("support", "helpshift")) {
            this.supportBtn.setVisibility(View.VISIBLE);
            this.supportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The support entry point is called by reflection with two String arguments,
                    // so this class holds no compile-time reference to the support module.
                    ReflectionUtils.invokeStaticMethod(
                            "com.caltanix.sdk.support.CGSupport",
                            "openSupportMethod",
                            new Class[]{
                                    String.class,
                                    String.class
                            },
                            "helpshift",
                            "showConversation"
                    );
                }
            });
        }

        // The logout entry is only ever made visible here; when the flag is off, it keeps its
        // layout visibility.
        if (CGAccount.getInstance().isEnableLogoutInUserCenter()) {
            this.logoutClickable.setVisibility(View.VISIBLE);
        }

        if (CGAccount.getInstance().isEnableFanpage()) {
            this.fanpageBtn.setVisibility(View.VISIBLE);
            this.fanpageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL from the account settings is opened with ACTION_VIEW from whatever
                    // activity is current at click time, not the one used during construction.
                    Uri uri = Uri.parse(CGAccount.getInstance().getFanpageUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Activity act = ContextUtils.getCurrentActivity();
                    act.startActivity(intent);
                }
            });
        }

        // This runs last so that the session-based text and visibilities are applied after every
        // view has been found.
        this.reload();
    }

    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }

    @Override
    public void reload() {
        CGAccount account = CGAccount.getInstance();
        CGSession sess = account.getSession();
        Activity act = ContextUtils.getCurrentActivity();
        String yourFpid = ResourceUtils.getString(act, "fp__account_usercenter_your_fpid");
        // Every "{}" in the localized template is replaced by the FPID wrapped in braces; with the
        // template "ID: {}" and FPID 42, the text becomes "ID: {42}".
        this.fpidField.setText(yourFpid.replace("{}", String.format("{%s}", sess.getFpid())));

        // The bound-account line and the bind and change-password buttons are updated only when
        // binding is enabled; otherwise they keep their previous state.
        if (account.isEnableBindAccountInUserCenter()) {
            CGAccountType type = sess.getAccountType();
            // Express and Platform sessions count as guests: they get the bind button but never
            // the change-password button in this branch.
            if (type.equals(CGAccountType.Express) || type.equals(CGAccountType.Platform)) {
                this.boundInfoField.setText("(Guest)");
                this.bindBtn.setVisibility(View.VISIBLE);
            } else if (type.equals(CGAccountType.Email)) {
                this.boundInfoField.setText("(" + sess.getEmail() + ")");
                this.bindBtn.setVisibility(View.VISIBLE);
                if (account.isEnableChangePassword()) {
                    this.changePasswordBtn.setVisibility(View.VISIBLE);
                }
            } else if (type.equals(CGAccountType.Mobile)) {
                // The country code follows a plus sign with no separator, so code 82 and number
                // 1012345678 give "(+821012345678)".
                this.boundInfoField.setText("(+" + sess.getCsc() + sess.getMobile() + ")");
                this.bindBtn.setVisibility(View.VISIBLE);
                if (account.isEnableChangePassword()) {
                    this.changePasswordBtn.setVisibility(View.VISIBLE);
                }
            } else { //Social
                // Any type not matched above is treated as social; the label shows the platform
                // and the nickname, and falls back to the email when the nickname is empty.
                String nickname = sess.getSnsName();
                this.boundInfoField.setText("(" + type.getSocialPlatform() + ":" + (TextUtils.isEmpty(nickname) ? sess.getEmail() : nickname) + ")");
                Set<CGAccountType> existTypes = new HashSet<>();
                List<String> socialList = CGSdk.getSocialTypeList();
                if (socialList != null && socialList.size() > 0) {
                    // Each configured name is compared with the lowercase name of an enum
                    // constant; names that match none of the five are skipped.
                    for (String sns : socialList) {
                        CGAccountType t = null;
                        if (sns.equals(CGAccountType.Facebook.name().toLowerCase())) {
                            t = CGAccountType.Facebook;
                        } else if (sns.equals(CGAccountType.Google.name().toLowerCase())) {
                            t = CGAccountType.Google;
                        } else if (sns.equals(CGAccountType.Naver.name().toLowerCase())) {
                            t = CGAccountType.Naver;
                        } else if (sns.equals(CGAccountType.Twitter.name().toLowerCase())) {
                            t = CGAccountType.Twitter;
                        } else if (sns.equals(CGAccountType.Huawei.name().toLowerCase())) {
                            t = CGAccountType.Huawei;
                        }

                        if (t != null) {
                            existTypes.add(t);
                        }
                    }
                }
                this.bindBtn.setVisibility(View.VISIBLE);
                // Social sessions always hide change password, even if an earlier reload showed
                // it.
                this.changePasswordBtn.setVisibility(View.GONE);
            }
        }

        if (account.isEnableSwitchAccountInUserCenter()) {
            this.switchBtn.setVisibility(View.VISIBLE);
        }

        // This check must stay last, because it hides change password after any branch above has
        // shown it.
        if (!CGAccount.getInstance().showEmail) {
            this.changePasswordBtn.setVisibility(View.GONE);
        }
    }
}
