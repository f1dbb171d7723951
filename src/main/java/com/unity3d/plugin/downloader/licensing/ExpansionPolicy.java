package com.unity3d.plugin.downloader.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the last licence check decided, kept sealed by the DeviceObfuscator, and the expansion
 * files a licensed answer listed. Access is allowed only while a licensed answer is valid.
 */
public class ExpansionPolicy {

    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;
    public static final int RETRY = 0x0123;

    private static final String PREFERENCES = "com.unity3d.plugin.downloader.licensing.ExpansionPolicy";
    private static final String LAST_RESPONSE = "lastResponse";
    private static final String VALID_UNTIL = "validityTimestamp";
    /**
     * Expiry given to a licensed answer that has no VT extra: one minute after the answer is
     * processed.
     */
    private static final long DEFAULT_VALIDITY_MILLIS = 60 * 1000;

    private final SharedPreferences preferences;
    private final DeviceObfuscator obfuscator;
    /**
     * One array per file, holding the URL, name and size as text in that order, which is the order
     * the getters index into.
     */
    private final List<String[]> files = new ArrayList<>();
    private int lastResponse;
    private long validUntil;

    public ExpansionPolicy(Context context, DeviceObfuscator obfuscator) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        lastResponse = Integer.parseInt(read(LAST_RESPONSE, String.valueOf(RETRY)));
        validUntil = Long.parseLong(read(VALID_UNTIL, "0"));
    }

    private String read(String name, String fallback) {
        String stored = preferences.getString(name, null);
        String value = stored == null ? null : obfuscator.unobfuscate(stored, name);
        return value == null ? fallback : value;
    }

    private void save() {
        // Both values go through one editor, so they are written together; apply writes to disk in
        // the background.
        preferences.edit()
                .putString(LAST_RESPONSE, obfuscator.obfuscate(String.valueOf(lastResponse), LAST_RESPONSE))
                .putString(VALID_UNTIL, obfuscator.obfuscate(String.valueOf(validUntil), VALID_UNTIL))
                .apply();
    }

    /**
     * Forgets every earlier answer, so the next check asks the licensing service.
     */
    public void resetPolicy() {
        lastResponse = RETRY;
        validUntil = 0;
        files.clear();
        // Saving RETRY and 0 makes the reset last across restarts, not just in memory.
        save();
    }

    /**
     * Takes the decision on a service answer; a licensed answer's extras give its validity (VT,
     * epoch milliseconds) and the files (FILE_URLn, FILE_NAMEn, FILE_SIZEn from 1).
     */
    void processServerResponse(int response, Map<String, String> extras) {
        lastResponse = response;
        // Expiry and files are cleared first, so an answer that is not licensed keeps nothing from
        // an earlier licensed one.
        validUntil = 0;
        files.clear();
        if (response == LICENSED) {
            String validity = extras.get("VT");
            validUntil = validity != null ? Long.parseLong(validity) : System.currentTimeMillis() + DEFAULT_VALIDITY_MILLIS;
            // Files are numbered from 1 and read until the first missing FILE_URL. For example,
            // FILE_URL1 and FILE_URL2 present but FILE_URL3 absent gives two entries; a gap at 2
            // drops every later file.
            for (int i = 1; extras.containsKey("FILE_URL" + i); i++) {
                files.add(new String[]{extras.get("FILE_URL" + i), extras.get("FILE_NAME" + i), extras.get("FILE_SIZE" + i)});
            }
        }
        save();
    }

    public boolean allowAccess() {
        // The bound is inclusive: access holds up to and including the millisecond validUntil.
        return lastResponse == LICENSED && System.currentTimeMillis() <= validUntil;
    }

    public int getExpansionURLCount() {
        return files.size();
    }

    public String getExpansionURL(int index) {
        return files.get(index)[0];
    }

    public String getExpansionFileName(int index) {
        return files.get(index)[1];
    }

    public long getExpansionFileSize(int index) {
        // The size is kept as text and parsed on every call; a missing or non-numeric FILE_SIZE
        // extra throws NumberFormatException here.
        return Long.parseLong(files.get(index)[2]);
    }
}
