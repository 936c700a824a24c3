package com.soldanor.client.android.eventsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The timed flush: once the delay passes without a new schedule, the events are flushed
 * ({@link EventAPI.FlushType#TIME}).
 */
final class FlushTimer {

    private Handler handler;

    private final Runnable flush = new Runnable() {
        @Override
        public void run() {
            EventAPI.flush(EventAPI.FlushType.TIME);
        }
    };

    /** Starts the timer again with the delay in milliseconds. */
    final synchronized void schedule(long delayMs) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(flush);
        handler.postDelayed(flush, delayMs);
    }

    final synchronized void cancel() {
        if (handler != null) {
            handler.removeCallbacks(flush);
        }
    }
}
