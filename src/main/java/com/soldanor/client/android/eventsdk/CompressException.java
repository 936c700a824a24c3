package com.soldanor.client.android.eventsdk;

/**
 * Thrown when a batch of events can't be compressed.
 */
final class CompressException extends Exception {

    CompressException(Throwable cause) {
        super(cause);
    }
}
