/*
 * Template for GET requests to the content endpoint. run opens the connection, applies the shared
 * headers, and rejects anything but a 200 response with a JSON content type. It then passes the
 * body stream to the subclass's processResponse. Failures are caught and stored rather than
 * thrown, so subclasses check getException after calling super.run. The stream is drained and the
 * connection disconnected on every path.
 */
package com.soldanor.client.android.eventsdk.cm;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

abstract class ContentRequestBase extends BaseApiRunnable  {

    private static final String LOG_TAG = "GetContentBase";

    private static final boolean LOG = Log.isLoggable(LOG_TAG, Log.DEBUG);


    ///////////////////////////////////////////////////////
    //  DATA MEMBERS
    ///////////////////////////////////////////////////////

    private Exception exception;
    /**
     * Null after a successful run; otherwise holds the failure that ended the run.
     */
    private String uri;
    private String contextItems;

    ///////////////////////////////////////////////////////
    //  CONSTRUCTOR
    ///////////////////////////////////////////////////////

    public ContentRequestBase(String uri, String contextItems, CmApiUriBuilder uriBuilder, String apiKey, String userAgent) {
        super(uriBuilder, apiKey, userAgent);
        this.uri = uri;
        this.contextItems = contextItems;
    }


    ///////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////

    @Override
    public void run() {
        if (LOG) Log.d(LOG_TAG, "+++getContentItems " + getUriBuilder().getBaseUri());

        // disable keep-alive on old platform versions
        if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1) {
            System.setProperty("http.keepAlive", "false");
        }

        HttpURLConnection urlConnection = null;
        BufferedInputStream inputStream = null;
        try {
            final URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The context items already in the query are repeated as a header. A null or empty
            // value leaves the header out.
            applyHeaders(urlConnection, contextItems);

            // verify the response has correct status and content type
            final int responseCode = urlConnection.getResponseCode();
            // Only 200 is accepted here; any other status, including 204, ends as an ApiException
            // carrying the server's reason phrase.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new ApiException("bad response code: " + responseCode +
                        " reason: " + urlConnection.getResponseMessage());
            }
            final String contentType = urlConnection.getContentType();
            // A case-insensitive prefix check, so "application/json; charset=utf-8" passes while
            // "text/json" or a missing type fails.
            if ((contentType == null) || !contentType.toLowerCase(Locale.US).startsWith("application/json")) {
                throw new ApiException("bad response content type: " + contentType);
            }

            // call processor to write item response
            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            processResponse(inputStream);
        } catch (final Exception exception) {
            // The exception is stored, not rethrown, so run never throws to its executor.
            // Subclasses decide how to report it.
            this.exception = exception;

            Log.e(LOG_TAG, "Content API error: ", exception);
        } finally {
            // inputStream is still null when the failure happened before the body was opened, and
            // drainAndClose ignores null.
            drainAndClose(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (LOG) Log.d(LOG_TAG, "---getContentItems");
        }
    }

    // expose the exception. This allows subclasses to check for errors during http processing
    public Exception getException() {
        return this.exception;
    }

    ///////////////////////////////////////////////////////
    //  ABSTRACT METHODS
    ///////////////////////////////////////////////////////

    // Inheritors implement logic to process the response stream
    protected abstract void processResponse(final BufferedInputStream inputStream) throws ApiException;
}
