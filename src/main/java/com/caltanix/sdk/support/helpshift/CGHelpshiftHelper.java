/*
 * Opens the help chat's conversation screen on the activity that ContextUtils currently holds,
 * through one shared helper; it needs no setup and no logged-in user, so initialize ignores its
 * config and isUserLoginRequired answers false.
 */
package com.caltanix.sdk.support.helpshift;

import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.utils.ContextUtils;
import com.helpshift.support.Support;

import org.json.JSONObject;

/**
 * The help chat: opens its conversation screen for the player.
 */
public class CGHelpshiftHelper extends BaseSupportHelper {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * one object.
     */
    private static final CGHelpshiftHelper instance = new CGHelpshiftHelper();

    public static CGHelpshiftHelper getInstance() {
        return instance;
    }

    private CGHelpshiftHelper() {
    }

    @Override
    public void initialize(JSONObject config) {
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    public void showConversation() {
        // Uses the activity last passed to ContextUtils.setCurrentActivity, which is null until
        // that call.
        Support.showConversation(ContextUtils.getCurrentActivity());
    }
}
