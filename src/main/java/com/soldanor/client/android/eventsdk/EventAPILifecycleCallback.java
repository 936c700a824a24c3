package com.soldanor.client.android.eventsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the app's started activities; when the last one stops, the stored events are flushed
 * ({@link EventAPI.FlushType#LAST_SCLOSE}). The activity that configured the SDK was started before
 * this was registered: its stop, with no other activity started, is the last one too.
 */
final class EventAPILifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private final Set<Activity> started = new HashSet<Activity>();

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        if (started.isEmpty()) {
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
