package com.soldanor.client.android.eventsdk.cm.model;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * One content item of a content service answer: {"id", "type", "placementId", "presentation"}.
 * The request id comes from the enclosing answer (see {@link ContentItems}).
 */
public final class ContentItem {
    private final static boolean debugLogging = Log.isLoggable("ContentItem", Log.DEBUG);

    private String id;
    private String type;
    private String requestID;
    private String placementId;
    private String presentation;

    private ContentItem() {
    }

    /**
     * Parse one item. The parser stands on the item's first token and is left on its last one.
     *
     * @return the item, or null when it is not an object with an id
     */
    public static ContentItem parse(final JsonParser processor) {
        ContentItem item = null;
        try {
            JsonToken token = processor.currentToken();
            if (token != JsonToken.START_OBJECT) {
                processor.skipChildren();
                return null;
            }
            item = new ContentItem();
            while ((token = processor.nextToken()) == JsonToken.FIELD_NAME) {
                final String fieldName = processor.currentName();
                token = processor.nextToken();
                // a field keeps only a scalar value; a nested object or array is skipped
                final String value = token.isScalarValue() && token != JsonToken.VALUE_NULL ? processor.getText() : null;
                processor.skipChildren();
                if ("id".equals(fieldName)) {
                    item.id = value;
                } else if ("type".equals(fieldName)) {
                    item.type = value;
                } else if ("placementId".equals(fieldName)) {
                    item.placementId = value;
                } else if ("presentation".equals(fieldName)) {
                    item.presentation = value;
                }
            }
            if (item.id == null || item.id.length() == 0) {
                item = null;
            }
        } catch (final Exception ex) {
            if (debugLogging) {
                Log.d("ContentItem", "ContentItem JsonParser error", ex);
            }
            item = null;
        }
        return item;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(final String requestID) {
        this.requestID = requestID;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getPresentation() {
        return presentation;
    }

    @Override
    public String toString() {
        return "ContentItem [id=" + id + ", type=" + type + ", requestID=" + requestID
                + ", placementId=" + placementId + ", presentation=" + presentation + "]";
    }
}
