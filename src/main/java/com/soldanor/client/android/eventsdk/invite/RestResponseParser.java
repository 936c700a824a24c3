package com.soldanor.client.android.eventsdk.invite;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * Turns a service answer into its model; RestWrapper hands each 200 answer to one.
 */
public interface RestResponseParser<T> {

    /**
     * jp is null when the answer had no body.
     */
    T parseResponse(JsonParser jp) throws JsonParseException, IOException;
}
