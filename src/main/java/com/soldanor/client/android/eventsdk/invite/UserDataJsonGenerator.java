/*
 * Turns a map into one JSON object string, each entry a string field in the map's iteration order;
 * an empty map gives {}.
 */
package com.soldanor.client.android.eventsdk.invite;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/**
 * Writes the body of user-data, one object of the user's values: {"__medio_user_id":"u1"}.
 */
class UserDataJsonGenerator {

    String write(Map<String, String> values) throws JsonGenerationException, IOException {
        StringWriter writer = new StringWriter();
        JsonGenerator generator = new JsonFactory().createJsonGenerator(writer);
        generator.writeStartObject();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            generator.writeStringField(entry.getKey(), entry.getValue());
        }
        generator.writeEndObject();
        // Closing flushes the generator's buffer into the writer; without it the string may come
        // back incomplete.
        generator.close();
        return writer.toString();
    }
}
