/*
 * Writes OBB zip files under the emulated external storage. It checks that UnityObbManager reads
 * entries from the main file and lets a patch file override them, and that the OBB_ENABLE_DEBUG
 * metadata value switches ObbLogger on and off. The manager is a singleton that each init reloads,
 * so a new file, a patch version or changed metadata shows only after init runs again.
 */
package com.unity3d.plugin.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityObbManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void writeObb(String name, String... pathsAndTexts) throws Exception {
        // Files go under Android/obb/<package>, and the tests name them
        // main.<version>.<package>.obb and patch.<version>.<package>.obb.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.melsalia.puzzlehero");
        obbDir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbDir, name)))) {
            // The arguments alternate path and text, so their count must be even; an odd count
            // throws ArrayIndexOutOfBoundsException at the last entry.
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(pathsAndTexts[i]));
                zip.write(pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void readsTheMainObbAndThePatchOverIt() throws Exception {
        UnityObbManager obb = UnityObbManager.getInstance();
        obb.init(activity);
        assertFalse(obb.isObbExist());
        assertFalse(obb.hasFile("levels/1.json"));

        // The version code is expected to be 1, which is why the main file below is named main.1.
        assertEquals(1, obb.getVersionCode());
        writeObb("main.1.com.melsalia.puzzlehero.obb", "levels/1.json", "{\"moves\":20}", "levels/2.json", "{\"moves\":25}");
        obb.init(activity);
        assertTrue(obb.isObbExist());
        assertTrue(obb.hasFile("levels/2.json"));
        assertFalse(obb.hasFile("levels/3.json"));
        assertArrayEquals(bytes("{\"moves\":20}"), obb.getFile("levels/1.json"));

        writeObb("patch.4.com.melsalia.puzzlehero.obb", "levels/1.json", "{\"moves\":18}", "levels/3.json", "{\"moves\":30}");
        // After setting 4 and calling init again, levels/1.json comes from the patch, while
        // levels/2.json, which the patch lacks, still comes from the main file.
        obb.setPatchVersion(4);
        obb.init(activity);
        assertArrayEquals(bytes("{\"moves\":18}"), obb.getFile("levels/1.json"));
        assertArrayEquals(bytes("{\"moves\":25}"), obb.getFile("levels/2.json"));
        assertTrue(obb.hasFile("levels/3.json"));
    }

    @Test
    public void obbEnableDebugTrueTurnsTheLoggerOn() throws Exception {
        // Edits the installed package's ApplicationInfo in place, so the next init reads the new
        // metaData without rebuilding the activity.
        ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        app.metaData = new Bundle();
        app.metaData.putString("OBB_ENABLE_DEBUG", "true");
        UnityObbManager.getInstance().init(activity);
        assertTrue(ObbLogger.enabled);

        // The same Bundle is set to "false" to show that init turns the logger off as well as on.
        app.metaData.putString("OBB_ENABLE_DEBUG", "false");
        UnityObbManager.getInstance().init(activity);
        assertFalse(ObbLogger.enabled);
    }
}
