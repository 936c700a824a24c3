package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps the logged events until they are sent: in memory, and, one line each (the events
 * protocol's line), in a file of the app's private storage, so a later run sends what an earlier
 * one could not. Between open and the last close the file stays open for appending.
 */
final class EventStore implements LoggingApi {

    private static final boolean debugLogging = Log.isLoggable("EventStore", Log.DEBUG);
    static final String FILE_NAME = "medio_events.tsv";

    private final List<Event> events = new ArrayList<Event>();
    private int openCount;
    private OutputStream out;

    @Override
    public final synchronized void open() {
        openCount++;
    }

    @Override
    public final synchronized void close() {
        if (openCount > 0) {
            openCount--;
        }
        if (openCount == 0) {
            closeFile();
        }
    }

    /** Reads back the events kept by earlier runs. */
    final synchronized void load(Context context) {
        closeFile();
        events.clear();
        try {
            for (String line : lines(context)) {
                if (line.length() > 0) {
                    events.add(Event.parse(line));
                }
            }
        } catch (IOException e) {
            Log.e("EventStore", "could not read the stored events", e);
        }
        if (debugLogging) {
            Log.d("EventStore", "loaded events: " + events.size());
        }
    }

    final synchronized int size() {
        return events.size();
    }

    final synchronized void add(Context context, Event event) {
        events.add(event);
        try {
            if (out == null) {
                out = new FileOutputStream(file(context), true);
            }
            out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.e("EventStore", "could not store the event", e);
        }
        if (openCount == 0) {
            closeFile();
        }
    }

    @Override
    public final void collectEvents(Context context, LogEntriesCallback callback, int max) {
        List<Event> collected;
        int held;
        synchronized (this) {
            held = events.size();
            collected = new ArrayList<Event>(events.subList(0, Math.min(max, held)));
        }
        callback.collectedLogEntries(collected, held);
    }

    @Override
    public final synchronized void deleteEvents(Context context, List<Event> sent) {
        Set<Event> gone = Collections.newSetFromMap(new IdentityHashMap<Event, Boolean>());
        gone.addAll(sent);
        events.removeIf(gone::contains);
        closeFile();
        // Only the sent lines leave the file: an earlier run's events that this run did not load
        // (automatic flushing off at configure) stay for a later run.
        List<String> lines;
        try {
            lines = lines(context);
        } catch (IOException e) {
            Log.e("EventStore", "could not read the stored events", e);
            return;
        }
        for (Event event : sent) {
            lines.remove(event.toString());
        }
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (line.length() > 0) {
                text.append(line).append('\n');
            }
        }
        // written aside and renamed over the file, so that a reader never sees it half written
        File next = new File(context.getFilesDir(), FILE_NAME + ".next");
        try (OutputStream rewrite = new FileOutputStream(next)) {
            rewrite.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("EventStore", "could not rewrite the stored events", e);
            return;
        }
        if (!next.renameTo(file(context))) {
            Log.e("EventStore", "could not replace the stored events");
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    private static List<String> lines(Context context) throws IOException {
        File file = file(context);
        return file.exists() ? new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                : new ArrayList<String>();
    }

    private void closeFile() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // the lines were flushed already
            }
            out = null;
        }
    }
}
