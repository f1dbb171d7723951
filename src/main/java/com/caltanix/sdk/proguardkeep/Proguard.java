package com.caltanix.sdk.proguardkeep;

/**
 * Marker for types that obfuscation must keep as they are, such as callbacks the game implements.
 */
public interface Proguard {
}
