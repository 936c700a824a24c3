package com.soldanor.client.android.eventsdk.invite;

/**
 * Hears that a sync of invites and campaigns has completed, or that the invite list changed.
 */
public interface SyncListener {
    void onSync();
}
