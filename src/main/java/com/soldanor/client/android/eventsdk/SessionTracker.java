package com.soldanor.client.android.eventsdk;

import java.util.UUID;

/**
 * Tracks the app's session. Opens nest: the first open starts a session, later opens join it, and
 * the session lasts until as many closes have come; then there is none.
 */
final class SessionTracker {

    private String sessionId;
    private int openCount;

    final synchronized void openSession() {
        if (openCount == 0) {
            sessionId = UUID.randomUUID().toString();
        }
        openCount++;
    }

    final synchronized void closeSession() {
        if (openCount > 0 && --openCount == 0) {
            sessionId = null;
        }
    }

    /** The open session's id, or null when no session is open. */
    final synchronized String getSessionId() {
        return sessionId;
    }
}
