/*
 * Contract through which native code delivers each JSON message string to Unity.
 */
package com.caltanix.sdk.unity3d.core;

public interface CGSDKUnityCallBack {
    void onCommonResult(String message);
}
