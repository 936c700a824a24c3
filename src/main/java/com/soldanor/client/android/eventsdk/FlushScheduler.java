package com.soldanor.client.android.eventsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Schedules a later flush check ({@link EventAPI.FlushType#FLUSH_CHECK}) in this process, so the
 * events go out even when no timed flush comes (automatic flushing disabled, the app idle). Each
 * flush schedules the next check; the check runs while an API key is kept.
 */
final class FlushScheduler {

    /** The time from the last flush (or user id change) to the check: one hour. */
    static final long CHECK_DELAY_MS = 60 * 60 * 1000L;

    private final ApiKeyStore apiKeyStore;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (apiKeyStore.getApiKey() != null) {
                EventAPI.flush(EventAPI.FlushType.FLUSH_CHECK);
            }
        }
    };

    FlushScheduler(EventAPI eventAPI, ApiKeyStore apiKeyStore) {
        this.apiKeyStore = apiKeyStore;
    }

    final void reschedule() {
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_DELAY_MS);
    }
}
