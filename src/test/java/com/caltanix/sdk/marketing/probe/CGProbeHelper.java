/*
 * Marketing helper used by tests: a single shared instance whose callbacks append short tags to
 * the static calls list. initialize clears the list, so each install starts a fresh record.
 * CopyOnWriteArrayList lets a test iterate over or compare the list while entries are still being
 * added.
 */
package com.caltanix.sdk.marketing.probe;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.BaseMarketingHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A marketing helper for tests: records every callback CGMarketing passes on.
 */
public class CGProbeHelper extends BaseMarketingHelper {

    private static final CGProbeHelper instance = new CGProbeHelper();
    /**
     * The list is static so tests can read it without the instance. It is shared by every test in
     * the process and is cleared only by initialize.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static CGProbeHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) {
        calls.clear();
    }

    /**
     * The data object is left out of the tag, so trace entries compare on the event name and
     * status only.
     */
    @Override public void onTraceData(String eventName, JSONObject data, int status) { calls.add("trace:" + eventName + ":" + status); }
    @Override public void onSessionStart() { calls.add("sessionStart"); }
    @Override public void onSesseionEnd() { calls.add("sessionEnd"); }
    @Override public void onPause() { calls.add("pause"); }
    @Override public void onResume() { calls.add("resume"); }
    @Override public void onUserLogin(String userId) { calls.add("login:" + userId); }
    @Override public void onUserInfoUpdate(UserInfo userInfo) { calls.add("infoUpdate:" + userInfo.getUid()); }
    @Override public void onUserLogout() { calls.add("logout"); }
    @Override public void onNewUser(String userId) { calls.add("newUser:" + userId); }
}
