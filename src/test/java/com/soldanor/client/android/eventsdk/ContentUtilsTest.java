package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentUtilsTest {
    /** An address and the invitee id a controller sends for it must give one contact id. */
    @Test
    public void hashAgreesWithTheInviteeIdsTheControllersSend() {
        assertEquals(ContentUtils.hash("Ann.Lee+news@Example.com"), ContentUtils.hash(ContentUtils.encode("ann.lee+news@example.com")));
        assertEquals(ContentUtils.hash("+1 (555) 010-2000"), ContentUtils.hash(ContentUtils.formatInviteeId("+15550102000")));
        assertEquals(ContentUtils.hash("Jack_D"), ContentUtils.hash(ContentUtils.encode("jack_d")));
        assertNotEquals(ContentUtils.hash("5550102000"), ContentUtils.hash("+15550102000"));
        assertNotEquals(ContentUtils.hash("ann@example.com"), ContentUtils.hash("bob@example.com"));
    }
}
