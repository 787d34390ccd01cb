package com.fenlerel.util.tasks;

/**
 * Holds the task that WordDayActivity throttles; nothing in this version triggers it.
 */
public class Throttle {
    private final Runnable task;

    public Throttle(Runnable task) {
        this.task = task;
    }
}
