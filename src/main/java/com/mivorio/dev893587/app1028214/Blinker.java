/*
 * Repeats a Runnable on the main thread every INTERVAL_MILLIS from start() until stop(). The first
 * tick comes one interval after start, not at once.
 */
package com.mivorio.dev893587.app1028214;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Keeps a second start() from posting a second loop, which would double the tick rate.
     */
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop posts itself again after each tick; stop() removes the pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
