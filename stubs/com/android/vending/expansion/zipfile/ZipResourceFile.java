/*
 * Replacement for the APK Expansion Zip Library's ZipResourceFile (the library is not served by
 * any registry): the entries of one or more zip files read with java.util.zip, a later file's
 * entry standing over an earlier one of the same path.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final Map<String, ZipFile> owners = new HashMap<>();

    void addPatchFile(File file) throws IOException {
        ZipFile zip = new ZipFile(file);
        for (ZipEntry entry : Collections.list(zip.entries())) {
            owners.put(entry.getName(), zip);
        }
    }

    /**
     * The entry's content, or null when no file holds the path.
     */
    public InputStream getInputStream(String path) throws IOException {
        ZipFile zip = owners.get(path);
        return zip == null ? null : zip.getInputStream(zip.getEntry(path));
    }

    /**
     * Whether a file holds the path.
     */
    public boolean hasEntry(String path) {
        return owners.containsKey(path);
    }
}
