/*
 * Module that CGSdk drives like any other BaseModule, used by tests. Its one shared instance keeps
 * in a static field the config section it was initialized with. It appends a tag to the static
 * calls list for each lifecycle, user, trace and session callback. initialize replaces the config,
 * clears the list and sets moduleInitialized, so the record covers only events after the latest
 * install. Activity results keep only the request code and user info keeps the uid and the game
 * user name; a trace with no data prints null, as string concatenation does.
 */
package com.caltanix.sdk.probe;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A module for tests: records the config section and every event CGSdk hands it.
 */
public class CGProbe extends BaseModule {

    private static final CGProbe instance = new CGProbe();
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The field is public and static so a test can read values such as env after install. Every
     * initialize overwrites it.
     */
    public static JSONObject config;

    public static CGProbe getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) {
        CGProbe.config = config;
        calls.clear();
        moduleInitialized = true;
    }

    @Override public void onStart() { calls.add("start"); }
    @Override public void onStop() { calls.add("stop"); }
    @Override public void onPause() { calls.add("pause"); }
    @Override public void onResume() { calls.add("resume"); }
    @Override public void onDestroy() { calls.add("destroy"); }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("activityResult:" + requestCode); }
    @Override public void onUserLogin(String uid) { calls.add("login:" + uid); }
    @Override public void onNewUser(String uid) { calls.add("newUser:" + uid); }
    @Override public void onUserLogout() { calls.add("logout"); }
    @Override public void onUserInfoUpdate(UserInfo info) { calls.add("infoUpdate:" + info.getUid() + ":" + info.getGameUserName()); }
    @Override public void onTraceData(String event, JSONObject data, int status) { calls.add("trace:" + event + ":" + data + ":" + status); }
    @Override public void onSessionStart() { calls.add("sessionStart"); }
    @Override public void onSesseionEnd() { calls.add("sessionEnd"); }
}
