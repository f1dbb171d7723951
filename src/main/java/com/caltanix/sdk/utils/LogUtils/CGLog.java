/*
 * Holds the two enums that LogParams and the builders use to set an entry's print level and to
 * mark it as RUM.
 */
package com.caltanix.sdk.utils.LogUtils;

/**
 * Levels and kinds of the SDK's structured logs. Level m marks a message worth monitoring; type
 * rum marks an entry of the RUM (real user monitoring) trail.
 */
public class CGLog {

    public enum LogLevel {d, e, m}

    public enum LogType {rum}
}
