/*
 * Stand-in for what the consent services (Google's User Messaging Platform and the older consent
 * library) know of a device, which can't be had here: whether it is in the EEA (from the region of
 * its locale, unless a debug geography is forced for a test device), the consent status stored on
 * it, and whether a consent form can be fetched (the device is online).
 */
package consent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

public final class DeviceConsent {
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
            "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "IS", "LI", "NO", "GB", "CH");

    private DeviceConsent() { }

    public static boolean inEea(Context context) {
        return EEA.contains(context.getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    public static boolean online(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The status a service stored on the device, or null. */
    public static String status(Context context, String service) {
        return context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE).getString(service, null);
    }

    public static void store(Context context, String service, String status) {
        context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE).edit().putString(service, status).apply();
    }
}
