/*
 * Gives every new thread a name made of a fixed prefix and a per-factory sequence number.
 */
package com.velnenor.lifelog.logger.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the threads of a {@link SerializedTaskManager}, named after its task so that they can be
 * told apart, e.g. "settings-1".
 */
public class NamedTaskFactory implements ThreadFactory {

    private final String mName;
    /**
     * Incremented atomically so threads made at the same time still get distinct numbers, starting
     * at 1: the first thread is name-1, the second name-2.
     */
    private final AtomicInteger mCount = new AtomicInteger();

    public NamedTaskFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, mName + "-" + mCount.incrementAndGet());
    }
}
