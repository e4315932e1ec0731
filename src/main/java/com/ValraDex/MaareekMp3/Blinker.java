/*
 * Drives a repeating task on the main looper: start() posts the self-rescheduling tick once, each
 * tick runs the task and posts itself again, and stop() clears the flag and drops the pending
 * tick, so a later start() begins a fresh chain.
 */
package com.ValraDex.MaareekMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop(), e.g. to blink a label.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task keeps the chain going until stop() removes it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts the runs, the first one interval from now; a running blinker keeps its rhythm. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
