/*
 * Shared setup for the account tests. Before each test it starts a BackendStandIn on its fixed
 * port, installs the SDK through a new UnityHost with "sandbox", and sets the recording delegate
 * on the CGAccount instance. After each test it clears the session, closes the windows and stops
 * the backend, so every test starts signed out with a fresh backend.
 */
package com.caltanix.sdk.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltanix.sdk.account.views.WindowManager;
import com.melsalia.puzzlehero.UnityHost;

import org.junit.After;
import org.junit.Before;

import backend.BackendStandIn;

/** The game started, the SDK installed and the account delegate set, as Unity does first. */
public abstract class AccountTestBase {
    protected BackendStandIn backend;
    protected UnityHost unity;
    protected final AccountRecorder delegate = new AccountRecorder();
    protected CGAccount account;

    @Before
    public void installAndSetDelegate() throws Exception {
        backend = new BackendStandIn(BackendStandIn.PORT);
        unity = new UnityHost();
        unity.install("sandbox");
        account = CGAccount.getInstance();
        // The delegate is set before any test call, so no callback can arrive unrecorded.
        account.setDelegate(delegate);
    }

    /** The top window over the game, as the player sees it. */
    protected View topWindow() {
        ViewGroup content = unity.controller.get().findViewById(android.R.id.content);
        // The last child of the content view is the one added most recently, taken here as the
        // window on top.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The text of a view of the top window. */
    protected String topWindowText(String idName) {
        View top = topWindow();
        // The id is looked up by name at run time within the top window's own package.
        TextView view = top.findViewById(top.getResources().getIdentifier(idName, "id", top.getContext().getPackageName()));
        return String.valueOf(view.getText());
    }

    @After
    public void signOutAndStop() {
        // Session and windows are cleared before the backend stops, so the next test's setup finds
        // no account state left over.
        account.getSession().clear();
        WindowManager.getInstance().onLogout();
        backend.stop();
    }
}
