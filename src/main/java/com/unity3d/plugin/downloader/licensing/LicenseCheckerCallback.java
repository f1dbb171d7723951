/*
 * Receives the result of a LicenseChecker check, which calls at most one of these three methods
 * per check.
 */
package com.unity3d.plugin.downloader.licensing;

/**
 * The outcome of a licence check. allow and dontAllow take the policy's decision
 * (ExpansionPolicy.LICENSED, NOT_LICENSED or RETRY); applicationError the service's error code.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
