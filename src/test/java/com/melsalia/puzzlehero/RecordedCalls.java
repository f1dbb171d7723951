/*
 * Collects a delegate's calls as "name:argument" strings in a thread-safe list and lets a test
 * wait for one by name, taking it out so the same call is never matched twice.
 */
package com.melsalia.puzzlehero;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A game delegate's calls in tests, each as "name:argument". */
public class RecordedCalls {
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** Waits for a call of that name, removes it and gives its argument. */
    public String await(String name) throws InterruptedException {
        UnityHost.idleUntil(() -> find(name) != null);
        String call = find(name);
        calls.remove(call);
        // Strips the name and the colon, so for the call "share:abc" and the name share this gives
        // abc.
        return call.substring(name.length() + 1);
    }

    private String find(String name) {
        for (String call : calls) {
            if (call.startsWith(name + ":")) {
                return call;
            }
        }
        return null;
    }
}
