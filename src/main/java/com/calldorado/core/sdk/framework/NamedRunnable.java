/*
 * Holds a Runnable together with a label as one immutable pair; the constructor takes the task
 * before the name.
 */
package com.calldorado.core.sdk.framework;

final class NamedRunnable {
    private final String name;
    private final Runnable task;

    NamedRunnable(Runnable run, String name) {
        task = run;
        this.name = name;
    }

    protected final String getName() {
        return name;
    }

    protected final Runnable getTask() {
        return task;
    }
}
