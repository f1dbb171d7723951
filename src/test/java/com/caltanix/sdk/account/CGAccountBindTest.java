/*
 * Tests that tie extra sign-in methods to accounts, driving CGAccount calls and waiting on the
 * recorded delegate callbacks. newGuest and logout each wait for their own callback, so the next
 * call starts from a settled state. The cases are: a Google id cannot be bound to a second
 * account; each social type signs in as its own account type; a guest gains Facebook and mobile
 * sign-ins and keeps its fpid; and the tryBindElseLogin and bindOrLoginWithConfirm routes.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.caltanix.sdk.account.bean.MobileLoginBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.SocialSignIn;

@RunWith(RobolectricTestRunner.class)
public class CGAccountBindTest extends AccountTestBase {

    /** A guest of its own: a new one each time. */
    private String newGuest() throws Exception {
        account.createNewExpressAccount();
        // Returns the fpid recorded for the new guest.
        return delegate.await("loginSuccess");
    }

    private void logout() throws Exception {
        account.logout();
        delegate.await("logout");
    }

    @Test
    public void aSocialSignInMakesAnAccountAndItsPlatformIdCanBeBoundToNoOther() throws Exception {
        account.login(CGAccountType.Google);
        String googleFpid = delegate.await("loginSuccess");
        logout();
        // Logging out also signs the player out of the Google sign-in.
        assertNull(SocialSignIn.user("google"));
        assertFalse(account.isUserLoggedIn());

        newGuest();
        account.bind(CGAccountType.Google);
        // The bind fails with error code 1111, since the Google id already belongs to the first
        // account.
        assertEquals("1111", delegate.await("bindError"));

        logout();
        account.login(CGAccountType.Google);
        // Google sign-in still leads to the first account, not to the guest that tried to bind it.
        assertEquals(googleFpid, delegate.await("loginSuccess"));
    }

    @Test
    public void eachSocialPlatformSignsInThroughItsSignIn() throws Exception {
        for (CGAccountType type : new CGAccountType[]{CGAccountType.Facebook, CGAccountType.Google, CGAccountType.Naver,
                CGAccountType.Twitter, CGAccountType.Huawei}) {
            account.login(type);
            delegate.await("loginSuccess");
            assertEquals(type, account.getSession().getAccountType());
            logout();
        }
    }

    @Test
    public void aGuestBindsSocialAndMobileSignIns() throws Exception {
        String guest = newGuest();
        account.bind(CGAccountType.Facebook);
        assertEquals(guest, delegate.await("bindSuccess"));

        account.sendSmsCode("5550111", "44", CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        delegate.await("smsSent");
        MobileLoginBean bean = new MobileLoginBean();
        bean.mobile = "5550111";
        bean.csc = "44";
        bean.password = "pw-bound";
        // The backend keeps SMS codes under the key "csc mobile", with a space between them.
        bean.code = backend.passport.smsCodes.get("44 5550111");
        account.bindMobile(bean);
        assertEquals(guest, delegate.await("bindSuccess"));

        logout();
        account.loginMobile("5550111", "44", "pw-bound");
        assertEquals(guest, delegate.await("loginSuccess"));
    }

    @Test
    public void bindElseLoginAndBindWithConfirmRouteAsTheCodeSays() throws Exception {
        String guest = newGuest();
        account.tryBindElseLogin(CGAccountType.Naver);
        // On the first try Naver is free, so it binds to the guest; the flag is true and the fpid
        // is the guest's.
        assertEquals("true:" + guest, delegate.await("bindOrLoginSuccess"));

        logout();
        newGuest();
        account.tryBindElseLogin(CGAccountType.Naver);
        // Naver now belongs to the first guest. The new guest's fpid is discarded, so logging in
        // to the existing account reports false with the first guest's fpid.
        assertEquals("false:" + guest, delegate.await("bindOrLoginSuccess"));

        logout();
        newGuest();
        account.bindOrLoginWithConfirm(CGAccountType.Naver);
        delegate.await("bindOrLoginConfirm");
        account.confirmLogin(true);
        // Confirming with true takes the login route, which again ends in the first guest's
        // account.
        assertEquals("false:" + guest, delegate.await("bindOrLoginSuccess"));
    }
}
