/*
 * Tests password handling against the backend. It covers: reset requests for known and unknown
 * emails; changing a password through the change-password window, which stays open on failure and
 * closes on success; and resetting a mobile password with an SMS code. It also checks that the
 * country codes and the offered sign-in types come from the backend's passport.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.views.WindowManager;
import com.melsalia.puzzlehero.UnityHost;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CGAccountPasswordTest extends AccountTestBase {

    @Test
    public void emailPasswordsAreResetAndChanged() throws Exception {
        account.register("bo@puzzle.example", "old-pw");
        String fpid = delegate.await("loginSuccess");
        account.resetPassword("bo@puzzle.example");
        // A reset request for a registered email is reported as pending, with the account's fpid
        // as the message.
        assertEquals(fpid, delegate.await("resetPending"));
        account.resetPassword("nobody@puzzle.example");
        // An email with no account fails with error code 1206.
        assertEquals("1206", delegate.await("resetError"));

        WindowManager windows = WindowManager.getInstance();
        // The change-password window is opened first, because the change result is shown in that
        // window.
        windows.showChangePassword();
        account.changePassword("wrong-pw", "new-pw");
        // A wrong old password leaves the window open with a message containing 1207.
        UnityHost.idleUntil(() -> topWindowText("fp__account_message").contains("1207"));
        assertTrue(windows.isChangePasswordInStack());
        account.changePassword("old-pw", "new-pw");
        // The right old password closes the window, and the new password is then checked by
        // signing in.
        UnityHost.idleUntil(() -> !windows.isChangePasswordInStack());

        account.logout();
        delegate.await("logout");
        Map<String, String> params = new HashMap<>();
        params.put("email", "bo@puzzle.example");
        params.put("password", "new-pw");
        account.login(CGAccountType.Email, params);
        assertEquals(fpid, delegate.await("loginSuccess"));
    }

    @Test
    public void aMobilePasswordIsResetWithItsSmsCode() throws Exception {
        MobileLoginBean bean = new MobileLoginBean();
        bean.mobile = "5550122";
        bean.csc = "81";
        bean.password = "first";
        account.sendSmsCode(bean.mobile, bean.csc, CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        delegate.await("smsSent");
        bean.code = backend.passport.smsCodes.get("81 5550122");
        account.registerMobile(bean);
        String fpid = delegate.await("loginSuccess");

        bean.password = "second";
        bean.code = "111111";
        account.resetMobilePassword(bean);
        // A made-up code is refused with error code 1205, and the password stays unchanged.
        assertEquals("1205", delegate.await("resetMobileError"));
        // The number is already registered, so the reset needs a code of the registered type.
        account.sendSmsCode(bean.mobile, bean.csc, CGAccount.SEND_SMS_CODE_TYPE_REGISTERED);
        delegate.await("smsSent");
        bean.code = backend.passport.smsCodes.get("81 5550122");
        account.resetMobilePassword(bean);
        assertEquals(fpid, delegate.await("resetMobileSuccess"));
    }

    @Test
    public void countryCodesAndSignInMethodsComeFromThePassport() throws Exception {
        account.countryCallingCode();
        // "6:1" means six entries, the first with csc "1".
        assertEquals("6:1", delegate.await("countryCodes"));

        AtomicReference<Set<CGAccountType>> types = new AtomicReference<>();
        account.getAvailableAccountTypes(new CGAccount.OnGetAccountTypesListener() {
            public void onSuccess(Set<CGAccountType> accountTypes) {
                types.set(accountTypes);
            }

            public void onError(CGError error) {
                // Any error fails the test through an AssertionError.
                throw new AssertionError(error.toJsonString());
            }
        });
        // The listener is called later, so the test runs queued work until the types arrive.
        UnityHost.idleUntil(() -> types.get() != null);
        assertEquals(EnumSet.of(CGAccountType.Express, CGAccountType.Email, CGAccountType.Mobile, CGAccountType.Facebook,
                CGAccountType.Google, CGAccountType.Naver, CGAccountType.Twitter, CGAccountType.Huawei), types.get());
        // Platform is an existing account type, but the backend does not offer it as a sign-in.
        assertFalse(types.get().contains(CGAccountType.Platform));
    }
}
