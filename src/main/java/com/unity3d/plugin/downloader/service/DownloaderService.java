/*
 * Base service that starts at most one download run at a time. onStartCommand acts only while the
 * static running flag is false, posting a DownloadStarter to the main thread with the service, the
 * application context and the pending intent taken from the start intent. onCreate builds the
 * notification before any start command arrives, so DownloadCallback can always use it.
 * DownloadCallback.finish clears the flag when a run ends.
 */
package com.unity3d.plugin.downloader.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Fetches the game's expansion files when they are missing. Started by the game with the
 * activity to show from the notification (EXTRA_PENDING_INTENT); it checks the licence first and
 * downloads only what a licensed answer lists. The game's subclass gives the licence key and salt.
 */
public abstract class DownloaderService extends Service {

    public static final String EXTRA_PENDING_INTENT = "EPI";

    /**
     * Static, so the flag outlives any one service instance in the process; it is only read and
     * written through the synchronized accessors.
     */
    private static boolean sIsRunning;

    PendingIntent mPendingIntent;
    DownloadNotification mNotification;

    /** The game's salt for sealing the stored licence policy. */
    public abstract byte[] getSalt();

    /** The game's Base64 RSA licence public key from the Play Console. */
    public abstract String getPublicKey();

    static synchronized void setServiceRunning(boolean running) {
        sIsRunning = running;
    }

    public static synchronized boolean isServiceRunning() {
        return sIsRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotification = new DownloadNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isServiceRunning()) {
            // A null start intent gives a null pending intent, and the notification then has no
            // tap action.
            PendingIntent pendingIntent = intent == null ? null : (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT);
            new Handler(getMainLooper()).post(new DownloadStarter(this, getApplicationContext(), pendingIntent));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through start commands.
        return null;
    }
}
