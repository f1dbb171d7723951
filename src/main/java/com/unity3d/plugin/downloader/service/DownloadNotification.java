/*
 * Shows each download state in one notification that is replaced on every change, and logs the
 * change. The notification is marked ongoing only while fetching or downloading, and it gets the
 * service's pending intent as its tap action when the service has one.
 */
package com.unity3d.plugin.downloader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

/**
 * Shows the download's state in a notification that opens the game's activity.
 */
public class DownloadNotification {

    public static final int STATE_FETCHING_URL = 2;
    public static final int STATE_DOWNLOADING = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_FAILED_UNLICENSED = 15;
    public static final int STATE_FAILED_FETCHING_URL = 16;
    public static final int STATE_FAILED = 19;

    private static final String TAG = "DownloadNotification";
    private static final String CHANNEL = "expansion_download";
    /**
     * One fixed ID, so each new state replaces the previous notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 0x0bb;

    private final DownloaderService service;
    private final NotificationManager manager;

    DownloadNotification(DownloaderService service) {
        this.service = service;
        this.manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels need API 26 or later; the channel is created each time a
        // DownloadNotification is built, so it exists before the first notify.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
    }

    private static String describe(int state) {
        switch (state) {
            case STATE_FETCHING_URL: return "Looking for resources to download";
            case STATE_DOWNLOADING: return "Downloading resources";
            case STATE_COMPLETED: return "Download complete";
            case STATE_FAILED_UNLICENSED: return "Download failed: this copy of the game is not licensed";
            case STATE_FAILED_FETCHING_URL: return "Download failed: the resources could not be found";
            // The default covers STATE_FAILED and any state not listed.
            default: return "Download failed";
        }
    }

    public void onDownloadStateChanged(int state) {
        Log.i(TAG, "state " + state + ": " + describe(state));
        Notification.Builder builder = new Notification.Builder(service, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(describe(state))
                .setOngoing(state == STATE_FETCHING_URL || state == STATE_DOWNLOADING);
        // The pending intent is read on every call, so one set after construction still applies to
        // later updates.
        if (service.mPendingIntent != null) {
            builder.setContentIntent(service.mPendingIntent);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
