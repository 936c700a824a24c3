package com.soldanor.client.android.eventsdk;

import java.util.List;

/**
 * Receives the events that {@link LoggingApi#collectEvents} collected.
 */
interface LogEntriesCallback {

    /**
     * @param logEntries the collected events
     * @param heldLogCount the number of events held, the collected ones included
     */
    void collectedLogEntries(List<Event> logEntries, long heldLogCount);
}
