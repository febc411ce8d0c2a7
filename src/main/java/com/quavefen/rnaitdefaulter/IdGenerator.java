package com.quavefen.rnaitdefaulter;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator
{
    /**
     * Seeded from the clock, so ids from an earlier run of the process (PendingIntent request codes
     * the system still holds) are not handed out again.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int)System.currentTimeMillis());

    /** A different id on each call, from any thread. */
    public static int next()
    {
        return nextId.getAndIncrement();
    }
}
