/*
 * Test and start-up helper: points the SDK's server settings (static fields) and twitter4j's
 * system properties at a running StubServer. Nothing in src/main names this machine.
 */
package stubserver;

import java.lang.reflect.Field;

public final class StubSettings {
    private StubSettings() {
    }

    /** Starts the stub server with the seed file and points every setting at it. */
    public static StubServer startAndPoint() throws Exception {
        StubServer server = StubServer.start();
        pointAt(server);
        return server;
    }

    public static void pointAt(StubServer server) throws Exception {
        String base = server.baseUrl();
        set("com.soldanor.client.android.eventsdk.EventAPI", "EVENTS_URL", base + "/events/v2");
        set("com.soldanor.client.android.eventsdk.EventAPI", "INSTALL_TRACKING_URL", base + "/install/s/v1/install");
        set("com.soldanor.client.android.eventsdk.EventAPI", "CCP_SERVER_URL", base + "/ccp");
        set("com.soldanor.client.android.eventsdk.invite.RestRunnable", "SERVICE_BASE_URL", base + "/invite/s/v1");
        set("com.soldanor.client.android.eventsdk.cm.CmApiUriBuilder", "s_cmBaseUrl",
                base + "/cms/channelmanager/channels/v3/");
        TwitterService.pointTwitter4j(base);
    }

    private static void set(String className, String fieldName, String value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
