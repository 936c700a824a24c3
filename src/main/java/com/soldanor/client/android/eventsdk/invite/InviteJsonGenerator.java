/*
 * Serializes the invites being accepted into a JSON array string with Jackson's streaming
 * generator, writing one object per invite that holds its id and claim count.
 */
package com.soldanor.client.android.eventsdk.invite;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes the body of accept-reward, the acceptances array:
 * [{"invite_id":"i1","claim_count":2}, ...].
 */
class InviteJsonGenerator {

    String write(AcceptedInvite[] invites) throws IOException {
        StringWriter writer = new StringWriter();
        JsonGenerator generator = new JsonFactory().createJsonGenerator(writer);
        generator.writeStartArray();
        // An empty array of invites still yields a valid body, "[]".
        for (AcceptedInvite invite : invites) {
            generator.writeStartObject();
            // The key constant is shared with SpitfireJsonParser, so the id written here uses the
            // same key the parser reads.
            generator.writeStringField(SpitfireJsonParser.INVITE_ID, invite.getInviteId());
            generator.writeNumberField("claim_count", invite.getClaimCount());
            generator.writeEndObject();
        }
        generator.writeEndArray();
        // Closing flushes the generator's buffered output into the writer, so reading the writer
        // before this could give partial text.
        generator.close();
        return writer.toString();
    }
}
