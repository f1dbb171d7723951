/* Stand-in for Firebase Messaging's RemoteMessage (see FirebaseMessagingService). */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The message's data: its extras but FCM's own (google.*, gcm.*, from, collapse_key). */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Unlike Firebase, this keeps a message_type extra and turns non-string extras into
            // strings instead of dropping them.
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return data;
    }
}
