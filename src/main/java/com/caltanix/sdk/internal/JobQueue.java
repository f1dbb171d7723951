/*
 * A first-in, first-out queue of deferred jobs that can be added to from any thread; the owner
 * drains it with poll until poll returns null.
 */
package com.caltanix.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Jobs held back until their owner is ready to run them, in the order they were added.
 */
public class JobQueue {

    public interface Job {
        void run();
    }

    private final ConcurrentLinkedQueue<Job> jobs = new ConcurrentLinkedQueue<>();

    public void add(Job job) {
        jobs.add(job);
    }

    public void clear() {
        jobs.clear();
    }

    /**
     * The oldest job, removed from the queue, or null when it is empty.
     */
    public Job poll() {
        return jobs.poll();
    }
}
