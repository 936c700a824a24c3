/*
 * Holds the sync object under the answer's outer "sync" key; null until set.
 */
package com.soldanor.client.android.eventsdk.invite.model;

/**
 * The sync answer: {"sync": {...}}.
 */
public class SyncResponseWrapper {

    private SyncResponse m_syncResponse;

    public SyncResponse getSyncResponse() {
        return m_syncResponse;
    }

    public void setSyncResponse(SyncResponse syncResponse) {
        m_syncResponse = syncResponse;
    }
}
