package com.solneVex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second while the clock is stopped: stop() begins
 * the blinking (a paused clock blinks), start() ends it (the caller then shows the view).
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable toggle;

    private boolean blinking;

    /**
     * Reposts itself only while blinking. The first toggle runs 500 ms after stop(), not at once.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (blinking) {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * The clock runs again: stop toggling.
     */
    public void start() {
        blinking = false;
        handler.removeCallbacks(tick);
    }

    /**
     * The clock stops: begin toggling.
     */
    public void stop() {
        // Repeated stop() calls do not start a second chain of ticks.
        if (!blinking) {
            blinking = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }
}
