package com.unity3d.plugin.downloader.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the stored licence policy to this app on this device: values are AES-encrypted with a key
 * derived from the package name and device id with the game's salt, and carry the name they were
 * stored under, so a value copied from another device or key reads as invalid.
 */
public class DeviceObfuscator {

    private static final byte[] IV = {7, -21, 33, 90, -4, 12, 61, -99, 18, 45, -70, 3, 88, -13, 26, 54};
    private static final String HEADER = "com.unity3d.plugin.downloader.licensing.DeviceObfuscator-1|";

    private final SecretKeySpec key;

    public DeviceObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 1024 iterations and a 256-bit output; those bytes become the key, so the cipher is
            // AES-256.
            PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] crypt(int mode, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A new Cipher is made on each call; the IV is the same every time, so equal inputs under
        // one key give equal outputs.
        cipher.init(mode, key, new IvParameterSpec(IV));
        return cipher.doFinal(input);
    }

    public String obfuscate(String original, String name) {
        try {
            // e.g. name "n" and value "5" encrypt the text HEADER + "n5".
            byte[] sealed = crypt(Cipher.ENCRYPT_MODE, (HEADER + name + original).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored value, or null when it was not sealed here under that name.
     */
    public String unobfuscate(String obfuscated, String name) {
        try {
            // A wrong key or corrupted data usually fails the padding check and throws, and bad
            // Base64 throws IllegalArgumentException; both give null.
            String text = new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(obfuscated, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            // Checking the header plus name rejects data that decrypts without error under another
            // key, and values stored under another name; e.g. text HEADER + "n5" read with name
            // "n" gives "5".
            return text.startsWith(HEADER + name) ? text.substring(HEADER.length() + name.length()) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
