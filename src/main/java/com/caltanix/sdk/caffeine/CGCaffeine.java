/*
 * Singleton module whose initialize reads the register URL, then turns each adapter name into a
 * helper class name. It fetches that class's instance by reflection and initializes it with the
 * config section of that name. A helper that fails is logged and left out, and the module counts
 * as initialized when at least one helper loaded. Logins are passed on to every loaded helper.
 */
package com.caltanix.sdk.caffeine;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push notifications: loads the push helpers listed in the config's adapters and tells them of
 * logins. The config also gives the URL a device's push token is registered at.
 */
public class CGCaffeine extends BaseModule {
    private static final String LOG_TAG = "CGCaffeine";
    private static final CGCaffeine instance = new CGCaffeine();

    private final Map<String, BaseCaffeineHelper> caffeineHelpers = new HashMap<>();
    private String registerUrl;

    public static CGCaffeine getInstance() {
        return instance;
    }

    private CGCaffeine() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Read first, so a missing URL or adapters list throws out of initialize before any helper
        // loads.
        registerUrl = config.getString("push_register_url");
        JSONArray adapters = config.getJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) {
            String name = adapters.getString(i).toLowerCase();
            try {
                // For example, adapter FCM becomes fcm, giving
                // com.caltanix.sdk.caffeine.fcm.CGFcmHelper.
                BaseCaffeineHelper helper = (BaseCaffeineHelper) ReflectionUtils.invokeStaticMethod(String.format("com.caltanix.sdk.caffeine.%s.CG%c%sHelper",
                        name, Character.toUpperCase(name.charAt(0)), name.substring(1)), "getInstance", null);
                helper.initialize(config.getJSONObject(name));
                // Keyed by the lower-cased name, so a repeated adapter name keeps a single entry.
                caffeineHelpers.put(name, helper);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Caffeine adapter config error, please check !!! " + e);
            }
        }
        moduleInitialized = !caffeineHelpers.isEmpty();
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    @Override
    public void onUserLogin(String uid) {
        for (BaseCaffeineHelper helper : caffeineHelpers.values()) {
            helper.onUserLogin(uid);
        }
    }
}
