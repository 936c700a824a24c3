package com.soldanor.client.android.eventsdk.cm;

import com.soldanor.client.android.eventsdk.cm.model.ContentItem;

import java.util.List;

/**
 * Receives the answer of {@link ContentAPI#getContentItems(String, ContentOptions, int, ContentListener)}
 * on the main thread.
 */
public interface ContentListener {

    public enum StatusCode {
        /** items were received */
        OK,
        /** the service answered, but no item fits the request */
        NO_CONTENT,
        /** a bad status, content type or body, or a network failure */
        CONTENT_MANAGER_ERROR,
        /** maxItems was not positive; no request was made */
        INVALID_MAX_ITEMS,
        /** ContentAPI.configure was not called; no request was made */
        NOT_CONFIGURED
    }

    /**
     * @param items the items received; null or empty unless statusCode is OK
     */
    public void contentItemsReceiver(List<ContentItem> items, StatusCode statusCode);
}
