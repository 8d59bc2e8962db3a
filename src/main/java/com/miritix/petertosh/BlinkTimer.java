/*
 * Repeats the given task on the main looper. start posts tick after 500 ms, and each tick runs the
 * task and then posts itself again, so the chain runs until stop removes the pending tick.
 */
package com.miritix.petertosh;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start until stop; the screens blink the
 * elapsed time with it while playback is paused.
 */
class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The delay is counted from the end of the task, so each period is 500 ms plus the
            // task's own run time.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** A second start while running keeps the one schedule. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
