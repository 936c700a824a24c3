package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import testsupport.Wait;

/** A refused send and a disconnected network leave the events stored; a later flush sends them. */
public class FlushRulesTest extends EventsTestBase {

    @Test
    public void unsentEventsStayUntilASendSucceeds() {
        // with automatic flushing off, configure leaves an earlier run's events on disk for a later run
        storedByAnEarlierRun("game.saved");
        EventAPI.disableAutomaticFlushing();
        EventAPI.configure(context, "acme/web");
        server.events.refuseWith = 503;
        EventAPI.logEvent("game.refused", null);
        EventAPI.flushEvents();
        Wait.until(() -> !batches().isEmpty() && lastBatch().status == 503);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        server.events.refuseWith = 0;
        EventAPI.logEvent("game.offline", null);
        EventAPI.flushEvents();

        int sent = batches().size();
        shadowOf(cm).setActiveNetworkInfo(wifi);
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("game.offline"));
        assertEquals(sent + 1, batches().size());
        assertNotNull(last("game.refused"));
        // the refused flush's event and this flush's: none of the offline one
        assertEquals(2, lastBatch().events.stream().filter(e -> FLUSH.equals(e.get("type"))).count());
        Wait.until(() -> stored() == 1);
        assertNull(last("game.saved"));
    }
}
