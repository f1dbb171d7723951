/*
 * The two RUM streams; each envelope carries the name of its channel.
 */
package com.caltanix.sdk.rum;

/**
 * The RUM stream an event belongs to.
 */
public enum RumChannel {
    Trace, Payment
}
