/*
 * Runs a given Runnable on the main looper every 500 ms between start and stop: start posts a loop
 * runnable that re-posts itself, and stop clears the running flag and removes the pending post, so
 * ticking ends at once.
 */
package com.ixlerel.dev14664.app746455;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread again and again at a fixed interval while started; the screens
 * use it to blink the elapsed time while playback is paused.
 */
final class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * Checks the flag before each tick, so a run already dequeued when stop is called neither
     * ticks nor posts again.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a controller already started keeps its pace. */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /** Stops ticking and drops the pending tick. */
    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
