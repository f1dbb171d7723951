package com.caltanix.sdk.account;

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
        account.setDelegate(delegate);
    }

    @After
    public void signOutAndStop() {
        account.getSession().clear();
        WindowManager.getInstance().onLogout();
        backend.stop();
    }
}
