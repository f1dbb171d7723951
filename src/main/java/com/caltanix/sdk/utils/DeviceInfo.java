/*
 * Copies the game's JSON of device facts and adds the device name, OS name and OS version; the
 * caller's object is left unchanged, and toJson returns the copy.
 */
package com.caltanix.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The description of this device for the device-level query: the hardware facts the game read
 * (memory, processors, graphics, ...) plus the model and system the SDK reads itself.
 */
public class DeviceInfo {

    private final JSONObject fields;

    public DeviceInfo(JSONObject gameFields) throws JSONException {
        // Parsing the text gives a separate object; the three put calls below then overwrite any
        // same-named keys the game sent.
        fields = new JSONObject(gameFields.toString());
        fields.put("device_name", DeviceUtils.getDeviceName());
        fields.put("os_name", DeviceUtils.getOsName());
        fields.put("os_version", DeviceUtils.getOsVersion());
    }

    public JSONObject toJson() {
        return fields;
    }
}
