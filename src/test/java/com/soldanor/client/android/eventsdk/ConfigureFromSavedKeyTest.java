package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class ConfigureFromSavedKeyTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubSettings.startAndPoint();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void deprecatedConfigureFindsTheKeySavedEarlier() {
        Context context = RuntimeEnvironment.getApplication();
        new ApiKeyStore(context).setApiKey("saved/chan");
        EventAPI.configure(context, EventAPI.EVENTS_URL, null);
        assertEquals("saved/chan", EventAPI.getApiKey());
        assertEquals("chan", EventAPI.getChannel());
        Wait.until(() -> server.events.has("com.soldanor.client.event.configure"));
    }
}
