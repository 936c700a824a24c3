/*
 * Shared base for the channel API request runnables. It holds the API key, user agent and URI
 * builder given by the sender, and offers two helpers to subclasses. Subclasses call applyHeaders
 * on each connection before reading the response, and drainAndClose on the response stream when
 * they finish. That way every request carries the same headers and releases its stream the same
 * way.
 */
package com.soldanor.client.android.eventsdk.cm;

import android.util.Log;

import com.soldanor.client.android.eventsdk.globals.Constants;

import java.io.InputStream;
import java.net.HttpURLConnection;

abstract class BaseApiRunnable implements Runnable {

    private static final String LOG_TAG = "CmApiRunnable";

    /**
     * Read once when the class loads, so whether close errors are logged follows the tag's log
     * level at that moment.
     */
    private static final boolean LOG = Log.isLoggable(LOG_TAG, Log.DEBUG);

    private final String apiKey;

    private final String userAgent;

    private CmApiUriBuilder uriBuilder;

    ///////////////////////////////////////////////////////
    //  PACKAGE METHODS
    ///////////////////////////////////////////////////////

    public BaseApiRunnable(CmApiUriBuilder uriBuilder, String apiKey, String userAgent) {
        this.apiKey = apiKey;
        // A null user agent falls back to the SDK name-and-version constant, so a missing browser
        // agent still yields the SDK's own identifier.
        if (userAgent != null) {
            this.userAgent = userAgent;
        } else {
            this.userAgent = Constants.SDK_NAME_VERSION;
        }
        this.uriBuilder = uriBuilder;
    }

    protected final CmApiUriBuilder getUriBuilder(){
        return uriBuilder;
    }

    ///////////////////////////////////////////////////////
    //  PROTECTED (HELPER METHODS)
    ///////////////////////////////////////////////////////

    protected static void drainAndClose(final InputStream inputStream) {
        if (inputStream != null) {
            // Reading to end of stream before closing consumes the rest of the response body. A
            // read failure is logged, and the close below is still attempted.
            try {
                // drain the rest of the response and close the stream
                while (inputStream.read() != -1) {
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception", e);
            }
            try {
                inputStream.close();
            } catch (Exception exception) {
                if (LOG) Log.e(LOG_TAG, "unexpected close error", exception);
            }
        }
    }

    protected final void applyHeaders(final HttpURLConnection urlConnection, final String contextItems) {
        urlConnection.setRequestProperty("X-Medio-Api-Key", apiKey);
        urlConnection.setRequestProperty("X-Medio-OS-Platform", "Android");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("User-Agent", userAgent);

        //Only add X-Medio-ContextItems header if a value exists
        if (contextItems != null && contextItems.length() > 0) {
            urlConnection.setRequestProperty("X-Medio-ContextItems", contextItems);
        }
    }
}
