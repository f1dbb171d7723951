/*
 * Social sign-in for CGSdk, with SocialSignIn doing the work per platform. initialize marks the
 * module ready when the config lists at least one adapter. The other methods forward a platform
 * name to SocialSignIn and turn its answer into a callback result or a boolean. A platform is
 * signed in exactly when SocialSignIn returns a user for its name.
 */
package com.caltanix.sdk.social;

import android.os.Bundle;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import social.SocialSignIn;

/**
 * Social sign-in: the platforms the config's adapters list (facebook, google, naver, twitter,
 * huawei). CGSdk reaches it by name ("Social.login", ...).
 */
public class CGSocial extends BaseModule {
    private static final CGSocial instance = new CGSocial();

    public static CGSocial getInstance() {
        return instance;
    }

    private CGSocial() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // A config without an adapters array throws; an empty array leaves the module
        // uninitialized.
        moduleInitialized = config.getJSONArray("adapters").length() > 0;
    }

    /** Signs in to the platform: the user's uid, access_token and profile. */
    public void login(final String socialType, final CGCallback callback) {
        // A null user from the sign-in callback is the only failure case, reported with the
        // platform name.
        SocialSignIn.signIn(ContextUtils.getCurrentActivity(), socialType, user -> {
            if (user == null) {
                callback.onError(CGError.createNewError(socialType + " sign-in failed"));
            } else {
                callback.onSuccess(user);
            }
        });
    }

    /** The signed-in user's uid, email and name. */
    public void userUpdate(String socialType, CGCallback callback) {
        JSONObject user = SocialSignIn.user(socialType);
        if (user == null) {
            callback.onError(CGError.createNewError(socialType + " is signed out"));
            return;
        }
        try {
            // A user without a uid throws and goes to onError, while a missing email or name
            // becomes "".
            callback.onSuccess(new JSONObject().put("uid", user.getString("uid")).put("email", user.optString("email"))
                    .put("name", user.optString("name")));
        } catch (JSONException e) {
            callback.onError(CGError.createNewError(e.getMessage()));
        }
    }

    /** Signs out of the social_type of the bundle. */
    public void logout(Bundle extra) {
        // The bundle must carry social_type; logout and isUserLoggedIn both read only that key.
        SocialSignIn.signOut(extra.getString("social_type"));
    }

    public boolean isUserLoggedIn(Bundle extra) {
        return SocialSignIn.user(extra.getString("social_type")) != null;
    }
}
