/*
 * Turns a licence result into download work and a final notification state. allow starts a
 * background thread that walks the policy's file list. It downloads each file whose length differs
 * from its listed size, through a ".tmp" file that is renamed into place, and ends as COMPLETED,
 * or as FAILED at the first exception. dontAllow and applicationError end at once with a failure
 * state. finish reports the state, then always clears the running flag and stops the service.
 */
package com.unity3d.plugin.downloader.service;


import android.os.Environment;

import com.unity3d.plugin.downloader.licensing.ExpansionPolicy;
import com.unity3d.plugin.downloader.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Acts on the licence check of a DownloadStarter: when allowed, downloads into the app's obb folder
 * (&lt;external storage&gt;/Android/obb/&lt;package&gt;) each
 * listed expansion file that is not there at its size; otherwise ends as failed. Either way the
 * service stops running at the end.
 */
final class DownloadCallback implements LicenseCheckerCallback {

    private final DownloadStarter starter;
    private final ExpansionPolicy policy;

    DownloadCallback(DownloadStarter starter, ExpansionPolicy policy) {
        this.starter = starter;
        this.policy = policy;
    }

    @Override
    public void allow(int reason) {
        // The downloads block on network reads, so they run on a new thread rather than the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int state = DownloadNotification.STATE_COMPLETED;
                File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + starter.context.getPackageName());
                try {
                    obbDir.mkdirs();
                    for (int i = 0; i < policy.getExpansionURLCount(); i++) {
                        File file = new File(obbDir, policy.getExpansionFileName(i));
                        // Only lengths are compared, and a missing file has length 0. For example,
                        // a missing file listed at 1048576 bytes is downloaded, while one already
                        // 1048576 bytes long is skipped.
                        if (file.length() != policy.getExpansionFileSize(i)) {
                            starter.service.mNotification.onDownloadStateChanged(DownloadNotification.STATE_DOWNLOADING);
                            download(policy.getExpansionURL(i), file);
                        }
                    }
                } catch (Exception e) {
                    // The first failure ends the loop: later files are not tried, and the run ends
                    // as FAILED.
                    state = DownloadNotification.STATE_FAILED;
                }
                finish(state);
            }
        }).start();
    }

    private static void download(String url, File file) throws Exception {
        // Data goes to name.tmp and is renamed only after a full copy, so a partly written file
        // never carries the final name that the length check looks at.
        File partial = new File(file.getPath() + ".tmp");
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        if (!partial.renameTo(file)) {
            throw new Exception("cannot store " + file);
        }
    }

    @Override
    public void dontAllow(int reason) {
        // NOT_LICENSED shows as an unlicensed failure; RETRY and any other reason show as a
        // fetching failure.
        finish(reason == ExpansionPolicy.NOT_LICENSED
                ? DownloadNotification.STATE_FAILED_UNLICENSED : DownloadNotification.STATE_FAILED_FETCHING_URL);
    }

    @Override
    public void applicationError(int errorCode) {
        finish(DownloadNotification.STATE_FAILED_FETCHING_URL);
    }

    private void finish(int state) {
        try {
            starter.service.mNotification.onDownloadStateChanged(state);
        } finally {
            // This runs in finally, so even if the notification throws, the flag is cleared and
            // the service stops, and a later start command can begin a new run.
            DownloaderService.setServiceRunning(false);
            starter.service.stopSelf();
        }
    }
}
