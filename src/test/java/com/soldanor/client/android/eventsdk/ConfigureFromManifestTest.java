package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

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
public class ConfigureFromManifestTest {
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
    public void manifestKeyWinsOverTheSavedOne() {
        Context context = RuntimeEnvironment.getApplication();
        new ApiKeyStore(context).setApiKey("saved/key");
        Bundle metaData = new Bundle();
        metaData.putString("com.soldanor.client.android.eventsdk.apikey", "meta/chan");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        EventAPI.configure(context);
        assertEquals("meta/chan", EventAPI.getApiKey());
        assertEquals("meta", EventAPI.getOrg());
        Wait.until(() -> server.events.has("com.soldanor.client.event.configure"));
    }
}
