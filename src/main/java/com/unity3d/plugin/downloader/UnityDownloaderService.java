/*
 * Supplies the download service base class with the licence key and salt held in two public static
 * fields; the game may replace them before the service starts, and the getters return whatever the
 * fields hold when called.
 */
package com.unity3d.plugin.downloader;

import com.unity3d.plugin.downloader.service.DownloaderService;

/**
 * The game's expansion-file download service. The game (Unity's C# side) sets its licence public
 * key from the Play Console and its salt before starting it.
 */
public class UnityDownloaderService extends DownloaderService {

    public static String BASE64_PUBLIC_KEY = "";
    public static byte[] SALT = {12, -7, 33, 64, -2, 91, -45, 8, 0, 17, -88, 23, 5, -60, 77, 41, -19, 2, 56, -101};

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSalt() {
        // Returns the array itself, so changes to its elements are seen by every caller.
        return SALT;
    }
}
