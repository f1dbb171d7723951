package com.unity3d.plugin.downloader.service;

import android.app.PendingIntent;
import android.content.Context;
import android.provider.Settings;

import com.unity3d.plugin.downloader.licensing.DeviceObfuscator;
import com.unity3d.plugin.downloader.licensing.ExpansionPolicy;
import com.unity3d.plugin.downloader.licensing.LicenseChecker;

final class DownloadStarter implements Runnable {
    final DownloaderService service;
    final Context context;

    /**
     * The pending intent is set on the service here, before run() starts.
     */
    DownloadStarter(DownloaderService service, Context context, PendingIntent mPendingIntent) {
        this.service = service;
        this.context = context;
        service.mPendingIntent = mPendingIntent;
    }

    @Override
    public final void run() {
        DownloaderService.setServiceRunning(true);
        service.mNotification.onDownloadStateChanged(2);
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        ExpansionPolicy zprov = new ExpansionPolicy(context, new DeviceObfuscator(service.getSalt(), context.getPackageName(), androidId));
        // The policy is reset before checkAccess, and DownloadCallback gets this same policy
        // instance.
        zprov.resetPolicy();
        new LicenseChecker(context, zprov, service.getPublicKey()).checkAccess(new DownloadCallback(this, zprov));
    }

}
