/*
 * Repeats a task on the main-thread handler, every interval milliseconds, one second by default.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.os.Handler;
import android.os.Looper;

public class PeriodicalExecutor {

    private static final int DEFAULT_INTERVAL = 1000;

    private int interval = DEFAULT_INTERVAL;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;


    public PeriodicalExecutor(Runnable run) {
        this(run, DEFAULT_INTERVAL);
    }

    public PeriodicalExecutor(final Runnable run, int interval) {
        this.interval = interval;
        // The wrapper reposts itself only after the task returns.
        runnable = new Runnable() {
            @Override
            public void run() {
                run.run();
                handler.postDelayed(this, PeriodicalExecutor.this.interval);
            }
        };
    }

    public synchronized void startUpdates() {
        // The first run happens at once, on the calling thread.
        runnable.run();
    }

    public synchronized void stopUpdates() {
        handler.removeCallbacks(runnable);
    }
}
