/*
 * Checks that user attributes set through EventAPI reach the stub server's copy for this device,
 * through sync or a flush, and how unset, refused syncs and null names behave. The server and
 * EventAPI's configuration are set up once and shared by all tests through the static field. Each
 * test polls held(), the values the server keeps under EventAPI.getDeviceId().
 */
package com.soldanor.client.android.eventsdk.userattributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Log;

import com.soldanor.client.android.eventsdk.EventAPI;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class UserAttributesTest {
    /** EventAPI is configured once a JVM, so the server it was pointed at lives for the class. */
    private static StubServer server;

    @Before
    public void configure() throws Exception {
        // Only the first test to run starts the server and configures; later ones reuse both.
        if (server == null) {
            server = StubSettings.startAndPoint();
            EventAPI.configure(RuntimeEnvironment.getApplication(), "acme/web");
        }
    }

    private static Map<String, List<String>> held() {
        return server.users.attributesOfDevice(EventAPI.getDeviceId());
    }

    @Test
    public void setThenSyncHoldsValues() {
        // A comma and a backslash inside values must not split or alter them: the server must hold
        // exactly these three values.
        EventAPI.userAttributes().set("colors", "red", "green,blue", "back\\slash");
        EventAPI.userAttributes().sync();
        Wait.until(() -> Arrays.asList("red", "green,blue", "back\\slash").equals(held().get("colors")));
    }

    @Test
    public void setDateIsSentByAFlush() {
        EventAPI.userAttributes().setDate(UserAttributes.DATE_OF_BIRTH, 1990, 7, 4);
        EventAPI.flushEvents();
        // The date is expected as "1990-7-4", without zero padding, and is sent by flushEvents
        // rather than sync.
        Wait.until(() -> Arrays.asList("1990-7-4").equals(held().get(UserAttributes.DATE_OF_BIRTH)));
    }

    @Test
    public void unsetThenSyncDropsIt() {
        EventAPI.userAttributes().set("pet", "cat");
        EventAPI.userAttributes().sync();
        // Waits until the server holds the value, so the following unset removes a held attribute.
        Wait.until(() -> held().containsKey("pet"));
        EventAPI.userAttributes().unset("pet");
        EventAPI.userAttributes().sync();
        Wait.until(() -> !held().containsKey("pet"));
        assertNull(EventAPI.userAttributes().getAttributeValues("pet"));
    }

    @Test
    public void refusedChangeStaysAndIsSentAfterARestart() throws Exception {
        // The stub refuses the attributes POST; the test waits for that request, then checks the
        // change is still kept locally as Add.
        server.users.refuseSyncs = true;
        EventAPI.userAttributes().set("level", "7");
        EventAPI.userAttributes().sync();
        Wait.until(() -> server.requests.stream().anyMatch(r -> r.startsWith("POST /ccp/users/v1/acme/web/attributes")));
        Wait.until(() -> EventAPI.userAttributes().getAttributeStates().get("level") == UserAttributes.State.Add);

        // The next run: a new UserAttributes, which has only what was kept
        Field field = EventAPI.class.getDeclaredField("userAttributes");
        field.setAccessible(true);
        Field instance = EventAPI.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the private userAttributes field of the EventAPI object kept in the static
        // instance field, so the next userAttributes() call builds a new object from what was
        // kept.
        field.set(instance.get(null), null);
        server.users.refuseSyncs = false;
        EventAPI.userAttributes().sync();
        Wait.until(() -> Arrays.asList("7").equals(held().get("level")));
        // The kept Add is sent by the new object's sync and turns Normal once accepted.
        Wait.until(() -> EventAPI.userAttributes().getAttributeStates().get("level") == UserAttributes.State.Normal);
    }

    @Test
    public void nullNameIsLoggedAndIgnored() {
        UserAttributes attributes = EventAPI.userAttributes();
        attributes.set(null, "x");
        attributes.setDate(null, 2000, 1, 1);
        attributes.unset(null);
        // Each of the three null-name calls must log one error under the tag UserAttributes.
        assertEquals(3, ShadowLog.getLogsForTag("UserAttributes").stream().filter(l -> l.type == Log.ERROR).count());
        // A valid set after the null calls must still sync, and no null key may reach the server.
        attributes.set("after", "ok");
        attributes.sync();
        Wait.until(() -> held().containsKey("after"));
        assertFalse(held().containsKey(null));
    }
}
