package com.soldanor.client.android.eventsdk.invite;

/**
 * Hears the total of reward claims available.
 */
public interface CountListener {
    void onCount(int count);
}
