/*
 * The base every Firebase helper extends; only initialize must be written, and the start and
 * result callbacks default to doing nothing.
 */
package com.caltanix.sdk.firebase;

import android.content.Intent;

import org.json.JSONObject;

/**
 * One Firebase service's helper (dynamic links). CGFirebase loads it from the firebase config's
 * adapters through its static getInstance(), initializes it with its section and hands it the
 * activity's start and results.
 */
public abstract class BaseFirebaseHelper {

    public abstract void initialize(JSONObject config) throws Exception;

    public void onStart() { }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }
}
