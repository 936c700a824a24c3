/*
 * With no manifest key, the deprecated configure given a null key falls back to the key saved in
 * ApiKeyStore, and the channel is the part after the slash, here "chan".
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.Wait;

public class ConfigureFromSavedKeyTest extends EventsTestBase {

    @Test
    public void deprecatedConfigureFindsTheKeySavedEarlier() {
        new ApiKeyStore(context).setApiKey("saved/chan");
        EventAPI.configure(context, EventAPI.EVENTS_URL, null);
        assertEquals("saved/chan", EventAPI.getApiKey());
        assertEquals("chan", EventAPI.getChannel());
        Wait.until(() -> server.events.has("com.soldanor.client.event.configure"));
    }
}
