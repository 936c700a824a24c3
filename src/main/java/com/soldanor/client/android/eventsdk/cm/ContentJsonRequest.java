/*
 * Blocking request that keeps the raw response body. The inherited run does the GET, and
 * processResponse copies the stream into a UTF-8 string. Callers invoke run directly, then read
 * getContent and getErrorMessage.
 */
package com.soldanor.client.android.eventsdk.cm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

public final class ContentJsonRequest extends ContentRequestBase {

    ///////////////////////////////////////////////////////
    //  DATA MEMBERS
    ///////////////////////////////////////////////////////

    private String content;

    ///////////////////////////////////////////////////////
    //  CONSTRUCTOR
    ///////////////////////////////////////////////////////

    public ContentJsonRequest(String uri, String contextItems, CmApiUriBuilder uriBuilder, String apiKey, String userAgent) {
        super(uri, contextItems, uriBuilder, apiKey, userAgent);
    }

    ///////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////

    @Override
    public final void run() {
        // Only delegates. The body and any error are left in fields for the caller to read after
        // this returns.
        super.run();
    }

    // Method reads the response stream into a string
    @Override
    protected final void processResponse(final BufferedInputStream inputStream) throws ApiException {
        try {
            ByteArrayOutputStream barrayOutputStream = new ByteArrayOutputStream();
            // Reads 1024-byte chunks until end of stream, so the whole body is held in memory.
            byte [] data = new byte[1024];
            int count = -1;
            while((count = inputStream.read(data)) != -1) {
                barrayOutputStream.write(data, 0, count);
            }

            // Decoded as UTF-8 regardless of any charset named in the Content-Type header.
            content = new String(barrayOutputStream.toByteArray(), "UTF-8");

        } catch (Exception exception) {
            throw new ApiException("failed to parse content item json", exception);
        }
    }

    ///////////////////////////////////////////////////////
    //  ACCESSORS
    ///////////////////////////////////////////////////////

    public final String getContent(){
        return content;
    }

    public final String getErrorMessage(){
        // An empty string means no failure was recorded. Otherwise it returns the recorded
        // exception's message, which can itself be null.
        return super.getException() == null ? "" : super.getException().getMessage();
    }
}
