/*
 * Checks content requests before and after configure. Before configure, both ContentAPI forms
 * refuse with NOT_CONFIGURED or its error text, and the stub records no item request. After
 * configuring with a channel the stub content service does not know, the listener gets
 * CONTENT_MANAGER_ERROR and the blocking form's error contains 404.
 */
package com.soldanor.client.android.eventsdk.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.cm.ContentListener.StatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/** Content requests before configure, and for a channel the content service does not know. */
@RunWith(RobolectricTestRunner.class)
public class ContentAPIUnconfiguredTest {
    private StatusCode status;

    @Test
    public void notConfiguredThenUnknownChannel() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave it running.
        StubServer server = StubSettings.startAndPoint();
        try {
            // Only the status is kept; items are ignored in this test.
            ContentListener listener = (items, statusCode) -> status = statusCode;
            assertEquals(StatusCode.NOT_CONFIGURED, ContentAPI.getContentItems("today", null, 5, listener));
            assertEquals("ContentAPI was not configured", ContentAPI.getContentItems("today", null, 5).getError());
            assertTrue(server.content.itemRequests.isEmpty());

            EventAPI.configure(RuntimeEnvironment.getApplication(), "weatherwoman/nosuchchannel");
            ContentAPI.getContentItems("today", null, 5, listener);
            Wait.until(() -> status != null);
            assertEquals(StatusCode.CONTENT_MANAGER_ERROR, status);
            assertTrue(ContentAPI.getContentItems("today", null, 5).getError().contains("404"));
        } finally {
            server.stop();
        }
    }
}
