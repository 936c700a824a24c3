package com.soldanor.client.android.eventsdk.cm;

/**
 * A failed content API request: bad status, content type or body.
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApiException(final String message) {
        super(message);
    }

    public ApiException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
