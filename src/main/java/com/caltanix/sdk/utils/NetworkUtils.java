/*
 * Creates one shared request queue on the first add and sends every SDK request through it.
 */
package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley queue; answers are delivered on the main thread.
 */
public class NetworkUtils {

    private static RequestQueue requestQueue;

    /**
     * synchronized, so two first calls on different threads can't each create a queue.
     */
    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            // Takes the application context, so the queue does not keep the activity; needs
            // ContextUtils to hold a context, or this throws.
            requestQueue = Volley.newRequestQueue(ContextUtils.getActiveContext().getApplicationContext());
        }
        requestQueue.add(request);
    }
}
