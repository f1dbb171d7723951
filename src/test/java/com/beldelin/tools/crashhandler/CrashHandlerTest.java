/*
 * Robolectric test that the crash handler installed by EZTools.Init writes a report, shows a toast
 * and passes the exception on to the handler that was the default before it. A recording handler
 * is set first so that the hand-on can be seen. A nested exception is then sent through the new
 * default handler, and crash.txt in the activity's external files directory is checked.
 */
package com.beldelin.tools.crashhandler;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.funplus.eztools.EZTools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void anUncaughtExceptionIsSavedTippedAndHandedOn() throws Exception {
        // Storage is marked as mounted so the report can be written under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // This must come before Init, so that the handler Init installs finds it as the previous
        // default.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.set(throwable));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EZTools.Init(activity);

        RuntimeException crash = new RuntimeException("board broken", new IllegalStateException("no tiles"));
        // Called directly on the test thread, so no thread actually dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        String report = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "crash.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(report.startsWith("title:java.lang.RuntimeException"));
        assertTrue(report.contains("board broken"));
        // The cause's message is checked too, so the report must include the chained cause.
        assertTrue(report.contains("no tiles"));
        assertTrue(ShadowToast.showedToast("很抱歉,程序出现异常,即将退出."));
        assertSame(crash, handedOn.get());
    }
}
