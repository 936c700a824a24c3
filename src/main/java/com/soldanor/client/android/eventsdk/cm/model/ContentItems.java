/*
 * Builds a list of content items from a Jackson token stream. parse expects a top-level object and
 * walks its tokens. For an "items" array it hands each element to ContentItem.parse and keeps the
 * non-null results. After the whole stream is read, it stamps any "requestID" value onto every
 * kept item. The array loop advances one token after each ContentItem.parse call, so it stays
 * aligned only if that call ends on the element's last token. Callers get a read-only view of the
 * list.
 */
package com.soldanor.client.android.eventsdk.cm.model;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collection of {@link ContentItem}s
 *
 */
public final class ContentItems {
    /**
     * Evaluated once at class load, so changing the log level for tag "ContentItems" later has no
     * effect on this class.
     */
    private final static boolean debugLogging = Log.isLoggable("ContentItems", Log.DEBUG);
    private final List<ContentItem> items = new ArrayList<ContentItem>();

    /**
     * Instances come only from parse.
     */
    private ContentItems() {
    }

    /**
     * Parse ContentItems from an open Jackson {@link JsonParser}.
     * 
     * @param processor
     *            an open {@link JsonParser}
     * @return {@link ContentItems} on success or null
     */
    public static ContentItems parse(final JsonParser processor) {
        ContentItems items = null;
        // Held until the stream ends so it also reaches items parsed before it, as in
        // {"items":[a,b],"requestID":"r"}, where both a and b get "r".
        String requestID = null;
        if (processor != null) {
            final long t0 = System.currentTimeMillis();
            try {
                JsonToken token = processor.nextToken();
                if (token == JsonToken.START_OBJECT) {
                    items = new ContentItems();
                    token = processor.nextToken();
                    String fieldName = null;
                    // Stops only when nextToken returns null, not at the object's END_OBJECT, so
                    // tokens nested under other fields are scanned too, and their FIELD_NAME
                    // tokens are matched the same way.
                    while (token != null) {
                        // Read for every token but used only when the token is a FIELD_NAME.
                        fieldName = processor.getText();
                        if (token == JsonToken.FIELD_NAME) {
                            token = processor.nextToken();
                            if ("items".equals(fieldName)) {
                                // A non-array value for "items" is passed over by the nextToken at
                                // the bottom of the loop.
                                if (token == JsonToken.START_ARRAY) {
                                    token = processor.nextToken();
                                    while (token != null && token != JsonToken.END_ARRAY) {
                                        final ContentItem item = ContentItem.parse(processor);
                                        // Dropped elements make getItemCount smaller than the JSON
                                        // array's length.
                                        if (item != null) {
                                            items.items.add(item);
                                        }
                                        token = processor.nextToken();
                                    }
                                }
                            } else if ("requestID".equals(fieldName)) {
                                // The current token is already the value here, so its text is
                                // taken as is; a number value yields its digits.
                                requestID = processor.getText();
                            }
                        }
                        // Moves past a scalar value or past the array's END_ARRAY.
                        token = processor.nextToken();
                    }
                    if (requestID != null) {
                        for (final ContentItem item : items.items) {
                            item.setRequestID(requestID);
                        }
                    }
                    if (debugLogging && items != null) {
                        Log.d("ContentItems", items.toString());
                    }
                }
            } catch (final Exception ex) {
                Log.d("ContentItems", "ContentItems JsonParser error", ex);
                items = null;
            } finally {
                // Runs on success and failure alike, so the elapsed time is logged even for a
                // failed parse.
                if (debugLogging) {
                    Log.d("ContentItems", "deserialize from JsonParser elapsedMS: "
                            + (System.currentTimeMillis() - t0));
                }
            }
        }
        // Null when processor is null, the first token is not START_OBJECT, or parsing threw;
        // otherwise possibly empty.
        return items;
    }

    /**
     * @return the items
     */
    public final List<ContentItem> getItems() {
        // A read-only view over the live list, so add or remove calls through it throw.
        return Collections.unmodifiableList(items);
    }

    /**
     * @return the number of items
     */
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("ContentItems [");
        // True once any item has been written, so the separator goes before every item but the
        // first: two items give "ContentItems [a, b]", none gives "ContentItems []".
        boolean shouldAppendDelimiter = false;
        for (final ContentItem item : items) {
            if (shouldAppendDelimiter) {
                b.append(", ");
            }
            b.append(item.toString());
            shouldAppendDelimiter = true;
        }
        b.append("]");
        return b.toString();
    }
}
