/*
 * Declares the passport operations a concrete handler must supply; logout is public, while the
 * others are protected and so reachable only from this package and subclasses.
 */
package com.caltanix.sdk.account;

import java.util.Map;

import org.json.JSONObject;

/**
 * Carries out sign-ins, binds and session restores against the passport for the presenter.
 */
public abstract class AccountHandlerBase {

    public abstract void logout();

    protected abstract void login(CGAccountType accountType, Map<String, String> params);

    /**
     * Binds the sign-in to the current account; logoutFirst signs the player out of the social
     * platform first.
     */
    protected abstract void bind(CGAccountType accountType, Map<String, String> params, CGAccount.tryBind callback, boolean logoutFirst);

    /** Signs in with a social platform's user. */
    protected abstract void socialLogin(JSONObject user);

    /** Restores the session the last start kept. */
    protected abstract void restoreSession();
}
