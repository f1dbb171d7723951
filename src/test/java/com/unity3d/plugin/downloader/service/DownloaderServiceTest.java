/*
 * Starts UnityDownloaderService with the Play licensing bind answered by LicensingService. It
 * expects the service to log state 2 and then state 15 under DownloadNotification, to stop
 * running, and never to create the package's OBB folder.
 */
package com.unity3d.plugin.downloader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.licensing.LicensingService;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

    @Test
    public void anUnlicensedCopyFetchesNothingAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", LicensingService.class.getName()), new LicensingService().onBind(null));

        // create, then startCommand with flags 0 and start id 1, runs the service's start path as
        // a first start.
        Robolectric.buildService(UnityDownloaderService.class, new Intent(app, UnityDownloaderService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DownloadNotification")) {
            // Keeps only the text before the first ':' of each message, so the check ignores the
            // rest of the message; a message without ':' would throw
            // StringIndexOutOfBoundsException.
            states.add(item.msg.substring(0, item.msg.indexOf(':')));
        }
        assertEquals(List.of("state 2", "state 15"), states);
        assertFalse(DownloaderService.isServiceRunning());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName()).exists());
    }
}
