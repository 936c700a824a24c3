package com.soldanor.client.android.eventsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities; when the last one stops, the stored events are flushed
 * ({@link EventAPI.FlushType#LAST_SCLOSE}). The activity that configured the SDK was started before
 * this was registered: its stop, with no other activity started, is the last one too.
 */
final class EventAPILifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private int started;

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0) {
            started--;
        }
        if (started == 0) {
            EventAPI.flush(EventAPI.FlushType.LAST_SCLOSE);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
