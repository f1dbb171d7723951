/*
 * Loads one helper per name in the config's adapters by reflection and keeps the ones that
 * initialize. It forwards onStart and onActivityResult to each kept helper. A helper that fails to
 * load or initialize is logged and left out. The module counts as initialized only if at least one
 * helper is kept.
 */
package com.caltanix.sdk.firebase;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Firebase services: loads the helpers listed in the config's adapters and passes the activity's
 * start and results on to them.
 */
public class CGFirebase extends BaseModule {
    private static final String LOG_TAG = "CGFirebase";
    private static final CGFirebase instance = new CGFirebase();

    /**
     * Keyed by the lowercased adapter name; a repeated name replaces the earlier helper, and the
     * HashMap gives no fixed order for forwarding.
     */
    private final Map<String, BaseFirebaseHelper> firebaseHelpers = new HashMap<>();

    public static CGFirebase getInstance() {
        return instance;
    }

    private CGFirebase() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        JSONArray adapters = config.getJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) {
            // Lowercased so that both the package name and the config section key are matched in
            // lower case.
            String name = adapters.getString(i).toLowerCase();
            try {
                // E.g. the name dynamiclink gives
                // com.caltanix.sdk.firebase.dynamiclink.CGDynamiclinkHelper; an empty name throws
                // here and is caught below.
                BaseFirebaseHelper helper = (BaseFirebaseHelper) ReflectionUtils.invokeStaticMethod(String.format("com.caltanix.sdk.firebase.%s.CG%c%sHelper",
                        name, Character.toUpperCase(name.charAt(0)), name.substring(1)), "getInstance", null);
                helper.initialize(config.getJSONObject(name));
                firebaseHelpers.put(name, helper);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Firebase adapter config error, please check !!! " + e);
            }
        }
        moduleInitialized = !firebaseHelpers.isEmpty();
    }

    @Override
    public void onStart() {
        for (BaseFirebaseHelper helper : firebaseHelpers.values()) {
            helper.onStart();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseFirebaseHelper helper : firebaseHelpers.values()) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
