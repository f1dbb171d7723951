/* Stand-in for the Pangle ad SDK's TTAdManager (the ad service can't be had here): the manager of an initialised SDK. */
package com.bytedance.sdk.openadsdk;

public interface TTAdManager {
}
