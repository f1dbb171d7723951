/*
 * Runs one licence check against the Play licensing service and saves the outcome in the
 * ExpansionPolicy before telling the callback. checkAccess answers at once from a still valid
 * policy. Otherwise it stores the callback, draws a new random nonce and binds to the service;
 * onServiceConnected then sends the nonce and package name with a listener that unbinds and hands
 * the answer to onAnswer. onAnswer maps the service's codes to a decision: licensed codes must
 * pass verifiedExtras, passing errors become RETRY, and configuration errors go to
 * applicationError without touching the policy. The callback and nonce fields serve one check at a
 * time.
 */
package com.unity3d.plugin.downloader.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the Google Play licensing service whether this user may use the game. A licensed answer
 * counts only when it is signed with the game's public key and echoes this check's nonce and
 * package; a still valid earlier licensed answer is used without asking.
 */
public class LicenseChecker implements ServiceConnection {

    /**
     * Intent action of the licensing service; checkAccess also limits the intent to the Play Store
     * package.
     */
    private static final String SERVICE = "com.android.vending.licensing.ILicensingService";

    // The licensing service's answers.
    private static final int LICENSED = 0x0;
    private static final int NOT_LICENSED = 0x1;
    private static final int LICENSED_OLD_KEY = 0x2;
    private static final int ERROR_NOT_MARKET_MANAGED = 0x3;
    private static final int ERROR_SERVER_FAILURE = 0x4;
    private static final int ERROR_OVER_QUOTA = 0x5;
    private static final int ERROR_CONTACTING_SERVER = 0x101;
    private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
    private static final int ERROR_NON_MATCHING_UID = 0x103;

    private final Context context;
    private final ExpansionPolicy policy;
    private final String encodedPublicKey;
    private LicenseCheckerCallback callback;
    /**
     * Random value for the check in progress; verifiedExtras requires the signed data to repeat
     * it, so an answer signed for any other check is rejected.
     */
    private long nonce;

    public LicenseChecker(Context context, ExpansionPolicy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        if (policy.allowAccess()) {
            // A cached grant is reported as LICENSED without calling the service, and the policy
            // is left unchanged.
            callback.allow(ExpansionPolicy.LICENSED);
            return;
        }
        this.callback = callback;
        nonce = new SecureRandom().nextLong();
        Intent intent = new Intent(SERVICE).setPackage("com.android.vending");
        // When bindService returns false no connection will follow, so the check ends at once as
        // RETRY; this also clears the saved policy.
        if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            decide(ExpansionPolicy.RETRY, null);
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        ILicensingService service = ILicensingService.Stub.asInterface(binder);
        // A binder that yields no service interface is handled like a failed bind: unbind, then
        // RETRY.
        if (service == null) {
            context.unbindService(this);
            decide(ExpansionPolicy.RETRY, null);
            return;
        }
        service.checkLicense(nonce, context.getPackageName(), new ILicenseResultListener() {
            @Override
            public void verifyLicense(int responseCode, String signedData, String signature) {
                // Unbinding comes before the answer is handled, so the connection is released on
                // every outcome, including applicationError.
                context.unbindService(LicenseChecker.this);
                onAnswer(responseCode, signedData, signature);
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private void onAnswer(int responseCode, String signedData, String signature) {
        switch (responseCode) {
            case LICENSED:
            case LICENSED_OLD_KEY:
                Map<String, String> extras = verifiedExtras(signedData, signature);
                // A licensed code whose signature, nonce or package fails verification is saved as
                // NOT_LICENSED, which refuses access and clears the file list.
                decide(extras == null ? ExpansionPolicy.NOT_LICENSED : ExpansionPolicy.LICENSED, extras);
                break;
            case ERROR_SERVER_FAILURE:
            case ERROR_OVER_QUOTA:
            case ERROR_CONTACTING_SERVER:
                decide(ExpansionPolicy.RETRY, null);
                break;
            case ERROR_NOT_MARKET_MANAGED:
            case ERROR_INVALID_PACKAGE_NAME:
            case ERROR_NON_MATCHING_UID:
                // This path skips decide, so the policy keeps whatever it held before and only the
                // callback learns of the error.
                callback.applicationError(responseCode);
                break;
            case NOT_LICENSED:
            // Any code not listed above is treated like NOT_LICENSED.
            default:
                decide(ExpansionPolicy.NOT_LICENSED, null);
                break;
        }
    }

    private void decide(int decision, Map<String, String> extras) {
        // The policy is updated before the callback runs, so the callback already sees the new
        // file list through the policy's getters.
        policy.processServerResponse(decision, extras);
        if (decision == ExpansionPolicy.LICENSED) {
            callback.allow(decision);
        } else {
            callback.dontAllow(decision);
        }
    }

    /**
     * The extras of a licensed answer, signed data "code|nonce|package|versionCode|userId|ts" with
     * ":k=v&amp;..." extras; null when the signature, nonce or package does not match.
     */
    private Map<String, String> verifiedExtras(String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT))));
            // The signature is checked over the exact UTF-8 bytes of signedData, extras included,
            // before any field is parsed.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
            // Extras start after the first colon. For example,
            // "0|42|pkg|3|u|9:VT=5000&FILE_URL1=a" gives the fields 0, 42, pkg, 3, u, 9 and the
            // extras VT=5000 and FILE_URL1=a.
            int colon = signedData.indexOf(':');
            String[] fields = (colon < 0 ? signedData : signedData.substring(0, colon)).split("\\|");
            // Field 1 must equal this check's nonce and field 2 this app's package name; a wrong
            // value gives null.
            if (Long.parseLong(fields[1]) != nonce || !fields[2].equals(context.getPackageName())) {
                return null;
            }
            Map<String, String> extras = new HashMap<>();
            if (colon >= 0) {
                for (String pair : signedData.substring(colon + 1).split("&")) {
                    // A pair without '=' gives eq of -1, so substring throws and the catch below
                    // returns null.
                    int eq = pair.indexOf('=');
                    extras.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return extras;
        } catch (Exception e) {
            // Any failure, whether a bad key, bad Base64, too few fields or a parse error, returns
            // null, which onAnswer saves as NOT_LICENSED.
            return null;
        }
    }
}
