package com.soldanor.client.android.eventsdk;

import android.content.Context;

import java.util.List;

/**
 * Where logged events wait until they are sent.
 */
interface LoggingApi {

    void open();

    void close();

    /** Hands at most max events to the callback, with the number of events held. */
    void collectEvents(Context context, LogEntriesCallback callback, int max);

    /** Removes the events that were sent. */
    void deleteEvents(Context context, List<Event> events);
}
