/*
 * Loads player-support helpers by name and lets the user center call them. For each adapter name,
 * initialize builds a class name, gets that class's static instance by reflection, initializes it
 * with the config section of the same name, and keeps it. openSupportMethod then invokes a method
 * only for names that loaded this way.
 */
package com.caltanix.sdk.support;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player support: loads the support helpers listed in the config's adapters. The user center
 * opens one of them by name with openSupportMethod.
 */
public class CGSupport extends BaseModule {
    private static final String LOG_TAG = "CGSupport";
    private static final CGSupport instance = new CGSupport();

    /**
     * Keyed by the lowercased adapter name, holding only helpers whose initialize did not throw.
     */
    private final Map<String, BaseSupportHelper> supportHelpers = new HashMap<>();

    public static CGSupport getInstance() {
        return instance;
    }

    private CGSupport() {
    }

    private static String helperClass(String name) {
        // The name gives both package and class, e.g. "messenger" becomes
        // com.caltanix.sdk.support.messenger.CGMessengerHelper; an empty name throws at charAt.
        return String.format("com.caltanix.sdk.support.%s.CG%c%sHelper", name, Character.toUpperCase(name.charAt(0)), name.substring(1));
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        JSONArray adapters = config.getJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) {
            // Lowercased, so "Messenger" in adapters needs a section called "messenger".
            String name = adapters.getString(i).toLowerCase();
            try {
                BaseSupportHelper helper = (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(helperClass(name), "getInstance", null);
                helper.initialize(config.getJSONObject(name));
                supportHelpers.put(name, helper);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Support adapter config error, please check !!! " + e);
            }
        }
        // The module is ready when at least one helper loaded.
        moduleInitialized = !supportHelpers.isEmpty();
    }

    /**
     * Calls the method, which takes no arguments, on the named helper when it is loaded.
     */
    public static void openSupportMethod(String helperName, String methodName) {
        // Lowercased to match the keys stored by initialize, so the case of helperName does not
        // matter.
        String name = helperName.toLowerCase();
        if (!instance.supportHelpers.containsKey(name)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "support helper not enabled: " + name);
            return;
        }
        ReflectionUtils.invokeInstanceMethod(helperClass(name), methodName, null, null);
    }
}
