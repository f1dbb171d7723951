/*
 * Stand-in for Firebase Instance ID. The real library is served, but its token comes from Google's
 * servers, which can't be reached here. This one gives the app's install one token of its own, as
 * a Task (play-services-tasks) completed on the main looper.
 */
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    /**
     * A new random token each time the process starts, not kept across launches as a Firebase
     * token is.
     */
    private final String token = "fcm-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> result.setResult(() -> token));
        return result.getTask();
    }
}
