/*
 * Reads one environment's config endpoint, and the game id and key shared by both environments,
 * from string resources once at construction. The factories choose the environment; CGSdk.install
 * then reads the values through the getters.
 */
package com.caltanix.sdk;

import android.content.Context;

import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ResourceUtils;

/**
 * Where the SDK fetches the app's config, and the game id and key, for one environment. The values
 * ship with the app as string resources (res/values/caltanix_settings.xml).
 */
public class CGSettings {

    public enum EnviromentType {
        Production, Sandbox
    }

    private final EnviromentType enviromentType;
    private final String configEndpoint;
    private final String gameId;
    private final String gameKey;

    private CGSettings(EnviromentType enviromentType) {
        // The active context must already be set when a factory is called, since the resources are
        // read here.
        Context context = ContextUtils.getActiveContext();
        String env = enviromentType.name().toLowerCase();
        this.enviromentType = enviromentType;
        // The resource name carries the environment in lower case, e.g. Sandbox reads the one
        // ending "_sandbox_config_endpoint".
        this.configEndpoint = ResourceUtils.getString(context, "caltanix_" + env + "_config_endpoint");
        this.gameId = ResourceUtils.getString(context, "caltanix_game_id");
        this.gameKey = ResourceUtils.getString(context, "caltanix_game_key");
    }

    public static CGSettings productionFactory() {
        return new CGSettings(EnviromentType.Production);
    }

    public static CGSettings sandboxFactory() {
        return new CGSettings(EnviromentType.Sandbox);
    }

    public EnviromentType getEnviromentType() {
        return enviromentType;
    }

    public String getConfigEndpoint() {
        return configEndpoint;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameKey() {
        return gameKey;
    }
}
