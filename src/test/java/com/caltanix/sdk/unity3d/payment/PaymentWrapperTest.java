/*
 * Each payment test gets a fresh backend, a started game activity with the SDK installed in
 * sandbox and a new user, and all of them are torn down afterwards. Subclasses read Unity messages
 * through next, which clears everything received so far, so each read sees only what arrived after
 * the previous one.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.melsalia.puzzlehero.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import backend.BackendStandIn;

/**
 * What each payment wrapper test starts from: the backend, the game's activity, the SDK installed
 * and a user of its own logged in. Each test sets its wrapper's delegate.
 */
public abstract class PaymentWrapperTest {

    /**
     * The counter is static because JUnit makes a new instance per test, so the uids run fp-pay-1,
     * fp-pay-2 and so on, with no two tests sharing a user.
     */
    private static int users;
    protected String uid;
    protected BackendStandIn backend;
    protected UnityHost unity;

    @Before
    public void installAndLogIn() throws Exception {
        backend = new BackendStandIn(BackendStandIn.PORT);
        unity = new UnityHost();
        unity.install("sandbox");
        uid = "fp-pay-" + (++users);
        CGSdkWrapper.logUserLogin(uid);
        // Drops the install and login messages so that a test's first next sees only its own
        // wrapper's messages.
        unity.messages.clear();
    }

    @After
    public void logOutAndClose() {
        CGSdkWrapper.logUserLogout();
        unity.controller.pause().stop().destroy();
        backend.stop();
    }

    /** The next message for that callback; the messages are cleared after it. */
    protected JSONObject next(String callback) throws Exception {
        JSONObject message = unity.await(callback);
        // All messages are cleared, not just the one returned, so a message for another callback
        // that arrived earlier is lost to later reads.
        unity.messages.clear();
        return message;
    }

    protected int errorCode(String callback) throws Exception {
        return new JSONObject(next(callback).getString("error")).getInt("code");
    }
}
