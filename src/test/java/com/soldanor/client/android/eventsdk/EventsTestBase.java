package com.soldanor.client.android.eventsdk;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.EventsService.Batch;
import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/** The stub server for one test, and what the event tests read from it. */
@RunWith(RobolectricTestRunner.class)
public abstract class EventsTestBase {
    static final String FLUSH = "com.soldanor.client.event.flushEvents";
    StubServer server;
    final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = StubSettings.startAndPoint();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Configures the SDK and waits for the first launch's flush. */
    void configure(String key) {
        EventAPI.configure(context, key);
        Wait.until(() -> server.events.has(FLUSH));
    }

    List<Batch> batches() {
        return server.events.batches();
    }

    Batch lastBatch() {
        return batches().get(batches().size() - 1);
    }

    /** The last event of this type the server kept, or null. */
    Map<String, String> last(String type) {
        return server.events.events().stream().filter(e -> type.equals(e.get("type"))).reduce((a, b) -> b).orElse(null);
    }

    /** The flush type ("f") of the first batch that carried an event of this type. */
    String flushOf(String type) {
        for (Batch batch : batches()) {
            if (batch.events.stream().anyMatch(e -> type.equals(e.get("type")))) {
                return batch.events.stream().filter(e -> FLUSH.equals(e.get("type"))).findFirst().get().get("f");
            }
        }
        return null;
    }

    /** An event that an earlier run stored and did not send. */
    void storedByAnEarlierRun(String type) {
        Event event = new Event();
        event.setType(type);
        event.setSessionId("s-1");
        new EventStore().add(context, event);
    }

    /** The number of events the app's store keeps on disk. */
    long stored() {
        try {
            return Files.readAllLines(new File(context.getFilesDir(), EventStore.FILE_NAME).toPath()).size();
        } catch (IOException e) {
            return 0;
        }
    }
}
