/*
 * Robolectric tests that drive the account windows by clicking their views, covering the main
 * login, the user center, the bind window and the sign-in-again window. Each test calls the
 * inherited `account`, clicks views found by resource-id name in the window on top, and waits on
 * the inherited `delegate` for the callback it expects. `WindowManager`'s stack size shows which
 * windows are still open. A window opened by a click becomes the top window, so `button` calls
 * after that click search the new window.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.caltanix.sdk.account.views.WindowManager;
import com.helpshift.support.ConversationActivity;
import com.melsalia.puzzlehero.UnityHost;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import social.SocialSignIn;

@RunWith(RobolectricTestRunner.class)
public class CGAccountWindowsTest extends AccountTestBase {

    /**
     * Resolves the id name through the top window's own resources and package at the moment of the
     * call, so two calls with the same name can return views from different windows.
     */
    private View button(String idName) {
        View top = topWindow();
        return top.findViewById(top.getResources().getIdentifier(idName, "id", top.getContext().getPackageName()));
    }

    @Test
    public void theMainLoginOffersEachEnabledWayAndSignsInAGuest() throws Exception {
        account.login();
        assertTrue(WindowManager.getInstance().isMainLoginInStack());
        assertEquals(View.VISIBLE, button("fp__account_privacy_link").getVisibility());
        // Expects five social sign-in buttons in the container on the main login window.
        assertEquals(5, ((android.view.ViewGroup) button("fp__account_social_buttons")).getChildCount());
        button("fp__account_guest_button").performClick();
        String fpid = delegate.await("loginSuccess");
        // A guest sign-in closes every account window, leaving an empty stack.
        assertEquals(0, WindowManager.getInstance().getStackSize());
        assertEquals("Welcome, " + fpid + "!", welcomeText());

        account.logout();
        delegate.await("logout");
        // Registering by email signs the user in again, and the welcome popup then greets them by
        // the email address.
        account.register("gem$1@puzzle.example", "pw");
        delegate.await("loginSuccess");
        assertEquals("Welcome, gem$1@puzzle.example!", welcomeText());
    }

    /** The text of the newest welcome popup, once it shows. */
    private String welcomeText() {
        // Advances the main looper by 2100 ms so that a welcome popup posted with a delay is on
        // screen before the windows are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        TextView welcome = null;
        ShadowWindowManagerImpl windows = Shadow.extract(unity.controller.get().getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            View message = window.findViewById(window.getResources().getIdentifier("fp__account_login_welcome_msg", "id", window.getContext().getPackageName()));
            // A window without the message view keeps the earlier match, so the last window in the
            // list that has one gives the text.
            welcome = message != null ? (TextView) message : welcome;
        }
        return String.valueOf(welcome.getText());
    }

    @Test
    public void theUserCenterShowsTheAccountAndItsButtonsDoWhatTheySay() throws Exception {
        account.login(CGAccountType.Google);
        String fpid = delegate.await("loginSuccess");
        account.bindSocialInfo(true);
        // The reply starts with the success flag and then a JSON list whose first entry is keyed
        // "gg".
        assertTrue(delegate.await("bindSocialInfo").startsWith("true:[{\"gg\":"));
        account.showUserCenter();
        assertTrue(topWindowText("fp__account_fpid").contains(fpid));
        assertEquals("(gg:Player of google)", topWindowText("fp__account_bound_info"));

        button("fp__account_support_button").performClick();
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(unity.controller.get()).getNextStartedActivity().getComponent().getClassName());

        // Bind and switch each open a window with the account-type buttons on top of the user
        // center, and the close button returns to the user center.
        button("fp__account_bind_account_button").performClick();
        assertTrue(button("fp__account_type_buttons") != null);
        button("fp__account_close_button").performClick();
        button("fp__account_switch_account_button").performClick();
        assertTrue(button("fp__account_type_buttons") != null);
        button("fp__account_close_button").performClick();

        // This third close acts on the user center itself, which reports `closeUserCenter` and
        // empties the stack.
        button("fp__account_close_button").performClick();
        delegate.await("closeUserCenter");
        assertEquals(0, WindowManager.getInstance().getStackSize());

        account.showUserCenter();
        // Logging out from the user center both closes it and logs out, so two callbacks are
        // awaited.
        button("fp__account_logout_clickable").performClick();
        delegate.await("closeUserCenter");
        delegate.await("logout");
        assertEquals(0, WindowManager.getInstance().getStackSize());
    }

    @Test
    public void theBindWindowBindsAnEmailThatTheUserCenterThenShows() throws Exception {
        account.createNewExpressAccount();
        String guest = delegate.await("loginSuccess");
        account.showUserCenter();
        assertEquals("(Guest)", topWindowText("fp__account_bound_info"));
        button("fp__account_bind_account_button").performClick();
        // Picks the email way by the view's tag, not by its position in the list.
        button("fp__account_type_buttons").findViewWithTag(CGAccountType.Email).performClick();
        ((TextView) button("fp__account_email_input")).setText("bound@puzzlehero.example");
        ((TextView) button("fp__account_password_input")).setText("pw-email");
        button("fp__account_register_button").performClick();

        // Registration finishes asynchronously, so the test waits until only the user center
        // remains before reading its text.
        UnityHost.idleUntil(() -> WindowManager.getInstance().getStackSize() == 1);
        assertEquals("(bound@puzzlehero.example)", topWindowText("fp__account_bound_info"));
        button("fp__account_close_button").performClick();
        // Binding keeps the guest's id, and an email login with the bound credentials at the end
        // returns that same id.
        assertEquals(guest, delegate.await("bindSuccess"));
        account.logout();
        delegate.await("logout");
        // `Map.of` gives an immutable map, so it is copied into a `HashMap` before it is passed
        // on.
        account.login(CGAccountType.Email, new HashMap<>(Map.of("email", "bound@puzzlehero.example", "password", "pw-email")));
        assertEquals(guest, delegate.await("loginSuccess"));
    }

    @Test
    public void playAsGuestOnTheSignInAgainWindowSignsTheSessionIn() throws Exception {
        account.login(CGAccountType.Google);
        String fpid = delegate.await("loginSuccess");
        // With the Google session signed out, the next `login()` opens a single window instead of
        // signing in directly; its cancel button plays as guest and keeps the earlier id.
        SocialSignIn.signOut("google");
        account.login();
        UnityHost.idleUntil(() -> WindowManager.getInstance().getStackSize() == 1);
        button("fp__account_cancel_button").performClick();
        assertEquals(fpid, delegate.await("loginSuccess"));
        assertTrue(account.isUserLoggedIn());
        account.logout();
        delegate.await("logout");
        assertFalse(account.isUserLoggedIn());
    }
}
