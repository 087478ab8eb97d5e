/*
 * Keeps one tick chain on the main looper: each tick runs the task, then reposts itself 500 ms
 * later, so the first run comes a full interval after start().
 */
package com.cysalio.saad.lamjarred.arabicsong;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread from start() until stop(). */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            BlinkTimer.this.task.run();
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // Removing first keeps repeated start() calls from running two chains at once.
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, INTERVAL_MILLIS);
    }

    public void stop()
    {
        this.handler.removeCallbacks(this.tick);
    }
}
