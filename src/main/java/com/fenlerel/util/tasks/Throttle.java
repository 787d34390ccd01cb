package com.fenlerel.util.tasks;

/**
 * Holds a task that is to run at most once per interval.
 */
public class Throttle {
    private final Runnable task;

    public Throttle(Runnable task) {
        this.task = task;
    }
}
