package com.quavefen.rnaitdefaulter;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). Starting while
 * already running changes nothing.
 */
public class BlinkController
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.post(tick);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
