/*
 * Binds a licensing service that answers every check as licensed but with a signature the game's
 * key did not make. It expects LicenseChecker to report dontAllow with NOT_LICENSED and the policy
 * to refuse access afterwards. Idling the main looper runs any work the checker posted there
 * before the outcome is read.
 */
package com.unity3d.plugin.downloader.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void aLicensedAnswerWithoutTheGamesSignatureIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "forged"), new ILicensingService.Stub() {
            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) {
                // The fields are joined by '|': response code 0, the nonce and package the checker
                // sent, version 1, a user id and the current time, then extras after ':'. The
                // nonce and package match the request, so only the signature is left to cause the
                // refusal.
                String data = "0|" + nonce + "|" + packageName + "|1|user|" + System.currentTimeMillis() + ":VT=9999999999999";
                listener.verifyLicense(0, data, "c2lnbmVk");
            }
        });
        ExpansionPolicy policy = new ExpansionPolicy(app, new DeviceObfuscator(new byte[]{1, 2, 3}, app.getPackageName(), "device"));
        policy.resetPolicy();
        List<String> outcome = new ArrayList<>();
        new LicenseChecker(app, policy, "").checkAccess(new LicenseCheckerCallback() {
            @Override public void allow(int reason) { outcome.add("allow"); }
            @Override public void dontAllow(int reason) { outcome.add("dontAllow:" + reason); }
            @Override public void applicationError(int errorCode) { outcome.add("error:" + errorCode); }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback is expected, so any allow or applicationError makes the list
        // differ.
        assertEquals(List.of("dontAllow:" + ExpansionPolicy.NOT_LICENSED), outcome);
        assertFalse(policy.allowAccess());
    }
}
