/*
 * Turns content and disposition calls into request objects. Each method builds a URI with the
 * shared CmApiUriBuilder and wraps it, with the API key and user agent, in a request runnable.
 * That runnable is either handed to TaskExecutor or run on the calling thread.
 * sendContentItemsRequest and sendDisposition return at once and report through a listener or not
 * at all. fetchContentItems blocks until the HTTP call ends and returns the body and error text.
 */
package com.soldanor.client.android.eventsdk.cm;

import android.location.Location;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.globals.Constants;
import com.soldanor.client.android.task.TaskExecutor;

import java.util.Map;

final class CmApiSender {
    private static final String LOG_TAG = "CmApiSender";
    private static final boolean LOG = Log.isLoggable(LOG_TAG, Log.DEBUG);

    /**
     * One factory is reused for every ContentItemsRequest made by this sender rather than created
     * per request.
     */
    private final JsonFactory jsonFactory = new JsonFactory();

    private CmApiUriBuilder uriBuilder;
    private String apiKey;
    private String userAgent;


    ///////////////////////////////////////////////////////
    //  PRIVATE METHODS
    ///////////////////////////////////////////////////////

    private CmApiSender() { }


    ///////////////////////////////////////////////////////
    //  PACKAGE METHODS
    ///////////////////////////////////////////////////////

    CmApiSender(final String org, final String channelId,
                final String apiKey, String userAgent) {
        this.uriBuilder = new CmApiUriBuilder(org, channelId);
        this.apiKey = apiKey;
        this.userAgent = userAgent;
    }

    final void sendDisposition(final String disposition, final String contentItemId,
                               final String requestId, final String originChannel, final Location location,
                               final Map<Constants.UniqueIdType, String> uniqueIds) {
        // A null disposition, item id or request id drops the call: nothing is built or queued.
        if ((disposition != null) && (contentItemId != null) && (requestId != null)) {
            String uriString = uriBuilder.buildDispositionUri(disposition, contentItemId,
                    requestId, originChannel, location, uniqueIds);
            PostDispositionRequest postDispositionRequest = new PostDispositionRequest(uriString,
                    uriBuilder, apiKey, userAgent);
            TaskExecutor.execute(postDispositionRequest);
        }
    }

    final void sendContentItemsRequest(String contextId, ContentOptions options, final Location location,
                                       String appVersion, final Map<Constants.UniqueIdType, String> uniqueIds, final int maxItems,
                                       ContentListener listener) {
        // Context items are encoded once here and passed both to the URI builder, which puts them
        // in the query, and to the request, which sends them again as a header.
        final String contextItems = (options == null) ? null : ContentUtils.encode(options.getContextItems());
        final String uriString = uriBuilder.buildContentItemsUri(contextId, options, location, appVersion,
                uniqueIds, maxItems, contextItems);

        // The builder returns null when URI construction throws. In that case no request is queued
        // and the listener is never called.
        if (uriString != null) {
            ContentItemsRequest contentItemsRequest = new ContentItemsRequest(uriString, contextItems,
                    uriBuilder, apiKey, userAgent, jsonFactory, listener);

            TaskExecutor.execute(contentItemsRequest);
        }
    }

    final ContentResponse fetchContentItems(String contextId, ContentOptions options, final Location location,
                                       String appVersion, final Map<Constants.UniqueIdType, String> uniqueIds, final int maxItems) {
        final String contextItems = (options == null) ? null : ContentUtils.encode(options.getContextItems());
        final String uriString = uriBuilder.buildContentItemsUri(contextId, options, location, appVersion,
                uniqueIds, maxItems, contextItems);

        ContentResponse response = null;

        if (uriString != null) {
            ContentJsonRequest jsonRequest = new ContentJsonRequest(uriString, contextItems,
                    uriBuilder, apiKey, userAgent);

            // Runs on the caller's thread, so this method blocks for the full HTTP round trip.
            jsonRequest.run();

            // On success the error text is "" and the JSON is the body. On failure the error is
            // the recorded exception's message, and the JSON is null if no body was read.
            response = new ContentResponse(jsonRequest.getContent(), jsonRequest.getErrorMessage());
        } else {
            // A URI build failure is reported as an error response with empty JSON, never as a
            // null return.
            response = new ContentResponse("", "Unexpected empty URI");
        }

        return response;

    }
}
