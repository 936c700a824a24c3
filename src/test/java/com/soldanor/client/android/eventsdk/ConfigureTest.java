/*
 * Walks one configure through its checks and side effects: the argument and state errors, a second
 * configure that changes nothing, the first-launch flush, the fields of the first batch, the user
 * id the stub server assigns, and the single install report.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import stubserver.EventsService;
import testsupport.Wait;

public class ConfigureTest extends EventsTestBase {

    @Test
    public void configureWithKeySetsUpOnce() {
        // A null context is refused with IllegalArgumentException; configure(context) with neither
        // a saved nor a manifest key throws IllegalStateException.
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
        // A user id stored before configure is the one that events logged before the server's
        // answer carry.
        ContentUtils.storeUserId(context, "mu-cached");

        EventAPI.configure(context, "acme/web");
        EventAPI.logEvent("test.early", null);
        // Once configured, a later key is ignored: org, channel and the saved key all stay those
        // of acme/web.
        EventAPI.configure(context, "other/key");
        assertEquals("acme", EventAPI.getOrg());
        assertEquals("web", EventAPI.getChannel());
        assertEquals("acme/web", new ApiKeyStore(context).getApiKey());

        // the first launch flushed the configure event at once
        Wait.until(() -> server.events.has("com.soldanor.client.event.configure"));
        // The flush type is FIRST_TIME_LAUNCH, and the first-launch flag is cleared afterwards.
        assertEquals("FIRST_TIME_LAUNCH", flushOf("com.soldanor.client.event.configure"));
        assertFalse(ContentUtils.isFirstLaunch(context));
        String deviceId = EventAPI.getDeviceId();
        EventsService.Batch first = batches().get(0);
        assertEquals("acme/web", first.apiKey);
        assertEquals(deviceId, first.fields.get("DEVICE_ID"));
        assertEquals(EventAPI.getAnonymousId(context), first.fields.get("ANON_ID"));
        // The server assigns a user id to the device and the SDK stores it; the test waits until
        // the stored id equals the server's.
        Wait.until(() -> server.users.userIdOfDevice(deviceId) != null
                && server.users.userIdOfDevice(deviceId).equals(ContentUtils.getStoredUserId(context)));
        EventAPI.logEvent("test.late", null);
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("test.late"));
        // test.early keeps the cached id it was logged with, while test.late carries the id the
        // server assigned.
        assertEquals("mu-cached", last("test.early").get(EventAPI.MEDIO_USER_ID_KEY));
        assertEquals(server.users.userIdOfDevice(deviceId), last("test.late").get(EventAPI.MEDIO_USER_ID_KEY));

        // Install tracking stops after one report, which carries the package, the anonymous id and
        // the org.
        Wait.until(() -> !ContentUtils.shouldTrackInstall(context));
        assertEquals(1, server.events.installs().size());
        Map<String, String> install = server.events.installs().get(0);
        assertEquals(context.getPackageName() + " " + EventAPI.getAnonymousId(context) + " acme",
                install.get("package") + " " + install.get("anon_id") + " " + install.get("org"));
    }
}
