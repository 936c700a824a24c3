/*
 * Asynchronous item-list request. The inherited run performs the HTTP GET and hands the body to
 * processResponse, which parses it with Jackson into content items and sets a status. Afterwards
 * run turns any recorded exception into a content-manager error. It then posts the items and
 * status to the listener on the main thread.
 */
package com.soldanor.client.android.eventsdk.cm;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.cm.model.ContentItem;
import com.soldanor.client.android.eventsdk.cm.model.ContentItems;

import java.io.BufferedInputStream;
import java.util.List;

public final class ContentItemsRequest extends ContentRequestBase {

    ///////////////////////////////////////////////////////
    //  DATA MEMBERS
    ///////////////////////////////////////////////////////

    List<ContentItem> contentItems;
    /**
     * These fields are written on the worker thread and read on the main thread in the posted
     * callback.
     */
    ContentListener listener;
    ContentListener.StatusCode statusCode;

    private JsonFactory jsonFactory;

    ///////////////////////////////////////////////////////
    //  CONSTRUCTOR
    ///////////////////////////////////////////////////////

    public ContentItemsRequest(String uri, String contextItems, CmApiUriBuilder uriBuilder, String apiKey, String userAgent,
                               JsonFactory jsonFactory, ContentListener listener) {
        super(uri, contextItems, uriBuilder, apiKey, userAgent);
        this.jsonFactory = jsonFactory;

        this.listener = listener;
    }

    ///////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////

    // Method runs the request, and notifies the supplied listener on the main thread
    @Override
    public final void run() {
        super.run();

        // fail, if exception was thrown
        if (super.getException() != null) {
            // Any failure (connection, status code, content type or parsing) becomes
            // CONTENT_MANAGER_ERROR, replacing a status set during parsing.
            statusCode = ContentListener.StatusCode.CONTENT_MANAGER_ERROR;
        }

        if (listener != null) {
            // Posting through a main-looper Handler makes the callback run on the UI thread,
            // whatever thread ran the request.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.contentItemsReceiver(contentItems, statusCode);
                }
            });
        }
    }

    // Method parses the response stream
    @Override
    protected final void processResponse(final BufferedInputStream inputStream) throws ApiException {
        try {
            // The parser reads straight from the buffered stream; the base class drains and closes
            // it afterwards.
            final JsonParser jsonParser = jsonFactory.createParser(inputStream);

            ContentItems items = ContentItems.parse(jsonParser);
            contentItems = items.getItems();

            // An empty list is reported as NO_CONTENT, not as an error.
            if (items != null && items.getItemCount() > 0) {
                statusCode = ContentListener.StatusCode.OK;
            } else {
                statusCode = ContentListener.StatusCode.NO_CONTENT;
            }

        } catch (final Exception exception) {
            // Wrapping the failure lets the base run record it like any other request failure.
            throw new ApiException("failed to parse content item json", exception);
        }
    }
}
