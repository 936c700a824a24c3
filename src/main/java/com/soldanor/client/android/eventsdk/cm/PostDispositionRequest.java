/*
 * Posts a disposition and keeps no result. run sends a POST with no body to a prebuilt URI with
 * the shared headers, and logs unless the status is 200 or 204. In its finally block it reads and
 * discards the response body, then disconnects. Every failure ends in a log line; nothing is
 * returned or stored.
 */
package com.soldanor.client.android.eventsdk.cm;

import android.util.Log;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PostDispositionRequest extends BaseApiRunnable  {

    private static final String LOG_TAG = "PostDisposition";
    private static final boolean LOG = Log.isLoggable(LOG_TAG, Log.DEBUG);

    ///////////////////////////////////////////////////////
    //  DATA MEMBERS
    ///////////////////////////////////////////////////////

    private String uriString;

    ///////////////////////////////////////////////////////
    //  CONSTRUCTOR
    ///////////////////////////////////////////////////////

    public PostDispositionRequest(String uriString, CmApiUriBuilder uriBuilder, String apiKey, String userAgent) {
        super(uriBuilder, apiKey, userAgent);
        this.uriString = uriString;
    }


    ///////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////

    @Override
    public final void run() {
        if (LOG) {
            Log.d(LOG_TAG, "+++logDisposition " + getUriBuilder().getBaseUri());
        }

        HttpURLConnection urlConnection = null;
        BufferedInputStream inputStream = null;
        try {
            final URL url = new URL(uriString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // No body is written: the disposition, item id and user data travel in the path and
            // query.
            urlConnection.setRequestMethod("POST");
            // Passing null leaves out the context-items header.
            applyHeaders(urlConnection, null);

            // verify the response has status code 200 or 204
            final int responseCode = urlConnection.getResponseCode();
            // 204 is accepted here as well as 200, unlike the content GET, which requires 200.
            if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_NO_CONTENT)) {
                Log.e(LOG_TAG, "Content API bad response code: " + responseCode +
                        " reason: " + urlConnection.getResponseMessage());
            }

        } catch (final Exception exception) {
            Log.e(LOG_TAG, "Content API error: ", exception);
        } finally {
            try {
                // The input stream is opened here on every path so drainAndClose can consume the
                // body. HttpURLConnection throws from getInputStream on error statuses, and that
                // lands in the catch below.
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                super.drainAndClose(inputStream);
            } catch (final Exception exception) {
                Log.e(LOG_TAG, "Content API error: ", exception);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (LOG) {
                Log.d(LOG_TAG, "---logDisposition");
            }
        }
    }
}
