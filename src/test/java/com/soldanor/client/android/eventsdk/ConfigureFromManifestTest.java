/*
 * Shows that configure(context) takes the API key from the application's manifest meta-data even
 * when a different key was saved earlier, and that the org is the part of the key before the
 * slash.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.Test;

import testsupport.Wait;

public class ConfigureFromManifestTest extends EventsTestBase {

    @Test
    public void manifestKeyWinsOverTheSavedOne() {
        new ApiKeyStore(context).setApiKey("saved/key");
        Bundle metaData = new Bundle();
        metaData.putString("com.soldanor.client.android.eventsdk.apikey", "meta/chan");
        // The meta-data is set on Robolectric's package info for this package, so configure finds
        // it as if the manifest declared it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        EventAPI.configure(context);
        assertEquals("meta/chan", EventAPI.getApiKey());
        assertEquals("meta", EventAPI.getOrg());
        Wait.until(() -> server.events.has("com.soldanor.client.event.configure"));
    }
}
