/*
 * Tests the ways to sign in, each by calling CGAccount and waiting on the recorded delegate
 * callback. It covers: a guest account that comes back on the same device and reaches
 * ContextUtils; email and mobile accounts that register and then sign in only with the right
 * password or SMS code; and plain login, which shows the login window unless a kept session is
 * still valid. SMS codes are read from the backend's passport map, and the backend can end all
 * sessions to force the window.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.views.WindowManager;
import com.caltanix.sdk.utils.ContextUtils;
import com.melsalia.puzzlehero.UnityHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CGAccountLoginTest extends AccountTestBase {

    @Test
    public void aGuestIsTheDevicesOwnAndReachesTheOtherModules() throws Exception {
        account.createNewExpressAccount();
        String fpid = delegate.await("loginSuccess");
        // The guest's fpid must also be the uid that ContextUtils reports as the current user.
        assertEquals(fpid, ContextUtils.getCurrentUser().getUid());

        account.logout();
        delegate.await("logout");
        account.login(CGAccountType.Express);
        // An Express login after logout returns the same fpid, so the guest stays tied to this
        // device.
        assertEquals(fpid, delegate.await("loginSuccess"));
    }

    @Test
    public void emailAccountsRegisterAndSignInWithTheirPassword() throws Exception {
        account.register("ann@puzzle.example", "secret-1");
        String fpid = delegate.await("loginSuccess");
        account.logout();
        delegate.await("logout");

        Map<String, String> wrong = new HashMap<>();
        wrong.put("email", "ann@puzzle.example");
        wrong.put("password", "secret-2");
        account.login(CGAccountType.Email, wrong);
        // The wrong password fails with error code 1201 instead of signing in.
        assertEquals("1201", delegate.await("loginError"));

        Map<String, String> right = new HashMap<>();
        right.put("email", "ann@puzzle.example");
        right.put("password", "secret-1");
        account.login(CGAccountType.Email, right);
        assertEquals(fpid, delegate.await("loginSuccess"));
    }

    @Test
    public void mobileAccountsRegisterWithTheirSmsCodeAndSignIn() throws Exception {
        account.sendSmsCode("5550100", "1", CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        assertTrue(delegate.await("smsSent").contains("5550100"));
        MobileLoginBean bean = new MobileLoginBean();
        bean.mobile = "5550100";
        bean.csc = "1";
        bean.password = "pw-mobile";
        bean.code = "000000";
        account.registerMobile(bean);
        // A made-up SMS code is refused with error code 1205.
        assertEquals("1205", delegate.await("loginError"));

        account.sendSmsCode("5550100", "1", CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        delegate.await("smsSent");
        // A new code is sent, then read from the backend under "1 5550100", which makes
        // registration succeed.
        bean.code = backend.passport.smsCodes.get("1 5550100");
        account.registerMobile(bean);
        String fpid = delegate.await("loginSuccess");
        account.logout();
        delegate.await("logout");

        account.loginMobile("5550100", "1", "pw-mobile");
        assertEquals(fpid, delegate.await("loginSuccess"));
        account.logout();
        delegate.await("logout");
        account.loginMobile("5550100", "1", "pw-other");
        // An unknown password for a registered number fails with error code 1202.
        assertEquals("1202", delegate.await("loginError"));
    }

    @Test
    public void loginShowsTheWindowUnlessTheKeptSessionIsStillValid() throws Exception {
        account.login();
        // With no session, login shows the main login window; onLogout then clears it for the next
        // step.
        assertTrue(WindowManager.getInstance().isMainLoginInStack());
        WindowManager.getInstance().onLogout();

        account.createNewExpressAccount();
        String fpid = delegate.await("loginSuccess");
        account.login();
        // The guest's session is still valid, so login succeeds at once with the same fpid.
        assertEquals(fpid, delegate.await("loginSuccess"));

        backend.passport.expireSessions();
        account.login();
        // After the backend ends all sessions, login must fall back to the window; idleUntil keeps
        // running queued work until the window is on the stack.
        UnityHost.idleUntil(() -> WindowManager.getInstance().isMainLoginInStack());
        assertNotEquals(0, WindowManager.getInstance().getStackSize());
    }
}
