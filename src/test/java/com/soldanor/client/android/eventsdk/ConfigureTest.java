package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.EventsService;
import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = StubSettings.startAndPoint();
    }

    @After
    public void stop() {
        server.stop();
    }

    static Map<String, String> event(StubServer server, String type) {
        for (Map<String, String> e : server.events.events()) {
            if (type.equals(e.get("type"))) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void configureWithKeySetsUpOnce() {
        try {
            EventAPI.configure(null, "acme/web");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            EventAPI.configure(context);
            fail();
        } catch (IllegalStateException expected) {
        }
        ContentUtils.storeUserId(context, "mu-cached");

        EventAPI.configure(context, "acme/web");
        EventAPI.logEvent("test.early", null);
        EventAPI.configure(context, "other/key");
        assertEquals("acme", EventAPI.getOrg());
        assertEquals("web", EventAPI.getChannel());
        assertEquals("acme/web", new ApiKeyStore(context).getApiKey());

        // the first launch flushed the configure event at once
        Wait.until(() -> server.events.has("com.soldanor.client.event.configure"));
        assertEquals("FIRST_TIME_LAUNCH", event(server, "com.soldanor.client.event.flushEvents").get("f"));
        assertFalse(ContentUtils.isFirstLaunch(context));
        String deviceId = EventAPI.getDeviceId();
        EventsService.Batch first = server.events.batches().get(0);
        assertEquals("acme/web", first.apiKey);
        assertEquals(deviceId, first.fields.get("DEVICE_ID"));
        assertEquals(EventAPI.getAnonymousId(context), first.fields.get("ANON_ID"));
        Wait.until(() -> server.users.userIdOfDevice(deviceId) != null
                && server.users.userIdOfDevice(deviceId).equals(ContentUtils.getStoredUserId(context)));
        EventAPI.logEvent("test.late", null);
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("test.late"));
        assertEquals("mu-cached", event(server, "test.early").get(EventAPI.MEDIO_USER_ID_KEY));
        assertEquals(server.users.userIdOfDevice(deviceId), event(server, "test.late").get(EventAPI.MEDIO_USER_ID_KEY));

        Wait.until(() -> !ContentUtils.shouldTrackInstall(context));
        assertEquals(1, server.requests.stream().filter(r -> r.contains("/install/")).count());
    }
}
