/*
 * Stand-in for Huawei HMS's Task (HMS can't be had here): the answer of one IapClient call, handed to its
 * listeners on the main looper.
 */
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import store.StoreStandIn;

public class Task<T> {
    private final List<OnSuccessListener<T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    /** A task that answers with what the call gives, or fails with what it throws. */
    public Task(final Callable<T> call) {
        // Listeners added after this posted run are never called, unlike HMS, whose tasks still
        // call listeners added after completion.
        StoreStandIn.answer(() -> {
            try {
                T result = call.call();
                for (OnSuccessListener<T> listener : successListeners) {
                    listener.onSuccess(result);
                }
            } catch (Exception e) {
                for (OnFailureListener listener : failureListeners) {
                    listener.onFailure(e);
                }
            }
        });
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        successListeners.add(listener);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }
}
