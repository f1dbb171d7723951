/*
 * Replacement for the APK Expansion Zip Library's APKExpansionSupport (the library is not served
 * by any registry): finds the app's main and patch expansion files in its obb folder
 * (&lt;external storage&gt;/Android/obb/&lt;package&gt;) and opens them as one ZipResourceFile.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * main.&lt;mainVersion&gt;.&lt;package&gt;.obb with patch.&lt;patchVersion&gt;.&lt;package&gt;.obb over it; null
     * when neither exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile zip = null;
        for (File file : new File[]{
                new File(obbDir, "main." + mainVersion + "." + packageName + ".obb"),
                new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb")}) {
            if (file.isFile()) {
                if (zip == null) {
                    zip = new ZipResourceFile();
                }
                zip.addPatchFile(file);
            }
        }
        return zip;
    }
}
