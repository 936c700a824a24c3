/*
 * Walks a Jackson token stream by hand, taking one field at a time with nextField and dispatching
 * on its name to build the sync, registration and success models. Each public parse method first
 * steps onto the opening brace with startObject and then loops until the closing brace. The
 * private parse methods expect the parser to sit on their own START_OBJECT. Values that are not
 * recognised are skipped whole, which keeps the stream aligned. The parser's position is shared
 * state, so an instance reads a single answer once, front to back.
 */
package com.soldanor.client.android.eventsdk.invite;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.InviteStatus;
import com.soldanor.client.android.eventsdk.invite.model.RegInviteResponseWrapper;
import com.soldanor.client.android.eventsdk.invite.model.ReportingType;
import com.soldanor.client.android.eventsdk.invite.model.SyncResponse;
import com.soldanor.client.android.eventsdk.invite.model.SyncResponseWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the invite service's answers. They are JSON objects; fields it does not know are skipped:
 * <pre>
 * sync:                  {"sync": {"campaigns": [campaign, ...], "invites": [invite, ...]}}
 * reg-invite,
 * fb-get-invite-message: {"invite": invite}
 * the others:            {"success": true} (or no body)
 * campaign: {"campaign_id", "title", "body", "image_url", "reward_name", "reporting_type": "CLIENT"|"SERVER"}
 * invite:   {"invite_id", "campaign_id", "contact_id", "invitee_name", "status": InviteStatus,
 *            "claim_available_count": int, "created_time": millis, "subject", "message"}
 * </pre>
 * The parser is null for an answer without a body.
 */
public class SpitfireJsonParser {

    /**
     * Shared with InviteJsonGenerator, which writes the same key when rewards are accepted.
     */
    static final String INVITE_ID = "invite_id";

    /**
     * Null when the answer had no body; startObject checks for this before any other use.
     */
    private final JsonParser m_parser;

    public SpitfireJsonParser(JsonParser parser) {
        m_parser = parser;
    }

    /** Null for an empty answer. */
    public SyncResponseWrapper parseSyncResponseWrapper() throws JsonParseException, IOException {
        // An answer whose first token is not an opening brace is treated as empty too.
        if (!startObject()) {
            return null;
        }
        SyncResponseWrapper wrapper = new SyncResponseWrapper();
        for (String field; (field = nextField()) != null;) {
            // The token check means a "sync" whose value is null or a scalar is skipped, which
            // leaves the wrapper's sync response unset.
            if ("sync".equals(field) && m_parser.getCurrentToken() == JsonToken.START_OBJECT) {
                wrapper.setSyncResponse(parseSyncResponse());
            } else {
                // On a scalar, skipChildren does nothing; on an object or array it moves to the
                // matching end token, so the next nextField starts at the following field.
                m_parser.skipChildren();
            }
        }
        return wrapper;
    }

    /** A JsonSuccess for an empty answer or one that does not say {"success": false}, else null. */
    public JsonSuccess parseJsonSuccess() throws JsonParseException, IOException {
        if (!startObject()) {
            return new JsonSuccess();
        }
        // Success is assumed until a "success" field says otherwise. Only a literal false fails,
        // so "success": 0 or "success": "false" still counts as success, and if the field appears
        // twice the last one wins.
        boolean success = true;
        for (String field; (field = nextField()) != null;) {
            if ("success".equals(field)) {
                success = m_parser.getCurrentToken() != JsonToken.VALUE_FALSE;
            } else {
                m_parser.skipChildren();
            }
        }
        return success ? new JsonSuccess() : null;
    }

    /** Null for an empty answer or one without an invite. */
    public RegInviteResponseWrapper parseRegInviteResponseWrapper() throws JsonParseException, IOException {
        if (!startObject()) {
            return null;
        }
        // Stays null unless an "invite" object is seen; a later duplicate "invite" replaces the
        // earlier one.
        RegInviteResponseWrapper wrapper = null;
        for (String field; (field = nextField()) != null;) {
            if ("invite".equals(field) && m_parser.getCurrentToken() == JsonToken.START_OBJECT) {
                wrapper = new RegInviteResponseWrapper();
                wrapper.setInvite(parseInvite());
            } else {
                m_parser.skipChildren();
            }
        }
        return wrapper;
    }

    /**
     * Called with the parser on the sync object's opening brace. Both lists start empty, so a sync
     * without campaigns or invites yields empty lists, not null.
     */
    private SyncResponse parseSyncResponse() throws IOException {
        List<Campaign> campaigns = new ArrayList<Campaign>();
        List<Invite> invites = new ArrayList<Invite>();
        for (String field; (field = nextField()) != null;) {
            boolean isArray = m_parser.getCurrentToken() == JsonToken.START_ARRAY;
            if (isArray && "campaigns".equals(field)) {
                // Each element is expected to be an object; the loop ends on the array's closing
                // bracket, leaving the parser ready for the next field.
                while (m_parser.nextToken() == JsonToken.START_OBJECT) {
                    campaigns.add(parseCampaign());
                }
            } else if (isArray && "invites".equals(field)) {
                while (m_parser.nextToken() == JsonToken.START_OBJECT) {
                    invites.add(parseInvite());
                }
            } else {
                m_parser.skipChildren();
            }
        }
        SyncResponse response = new SyncResponse();
        response.setCampaigns(campaigns);
        response.setInvites(invites);
        return response;
    }

    /**
     * An unknown reporting_type becomes null instead of failing the whole sync.
     */
    private Campaign parseCampaign() throws IOException {
        Campaign campaign = new Campaign();
        for (String field; (field = nextField()) != null;) {
            if ("campaign_id".equals(field)) {
                campaign.setCampaignId(text());
            } else if ("title".equals(field)) {
                campaign.setCampaignTitle(text());
            } else if ("body".equals(field)) {
                campaign.setCampaignBody(text());
            } else if ("image_url".equals(field)) {
                campaign.setCampaignImageUrl(text());
            } else if ("reward_name".equals(field)) {
                campaign.setRewardName(text());
            } else if ("reporting_type".equals(field)) {
                campaign.setReportingType(enumValue(ReportingType.class));
            } else {
                m_parser.skipChildren();
            }
        }
        return campaign;
    }

    private Invite parseInvite() throws IOException {
        Invite invite = new Invite();
        for (String field; (field = nextField()) != null;) {
            if (INVITE_ID.equals(field)) {
                invite.setInviteId(text());
            } else if ("campaign_id".equals(field)) {
                invite.setCampaignId(text());
            } else if ("contact_id".equals(field)) {
                invite.setContactId(text());
            } else if ("invitee_name".equals(field)) {
                invite.setInviteeName(text());
            } else if ("status".equals(field)) {
                invite.setInviteStatus(enumValue(InviteStatus.class));
            } else if ("claim_available_count".equals(field)) {
                // getValueAsInt converts numeric text as well as numbers: "3" gives 3, and null
                // gives 0.
                invite.setClaimAvailableCount(m_parser.getValueAsInt());
            } else if ("created_time".equals(field)) {
                // Read as a long because epoch milliseconds exceed the int range.
                invite.setInviteCreatedTime(m_parser.getValueAsLong());
            } else if ("subject".equals(field)) {
                invite.setSubject(text());
            } else if ("message".equals(field)) {
                invite.setMessage(text());
            } else {
                m_parser.skipChildren();
            }
        }
        return invite;
    }

    private boolean startObject() throws IOException {
        // Consumes the first token; when it is not an opening brace, callers treat the answer as
        // empty.
        return m_parser != null && m_parser.nextToken() == JsonToken.START_OBJECT;
    }

    /** The next field's name, with the parser on its value; null at the object's end. */
    private String nextField() throws IOException {
        // Inside an object the next token is either a field name or the closing brace, so the
        // closing brace ends the caller's loop.
        if (m_parser.nextToken() != JsonToken.FIELD_NAME) {
            return null;
        }
        String name = m_parser.getCurrentName();
        // Advancing here puts the parser on the value, so callers read it with getCurrentToken,
        // text or skipChildren without calling nextToken again.
        m_parser.nextToken();
        return name;
    }

    private String text() throws IOException {
        // A JSON null becomes a Java null rather than the text "null"; for numbers and booleans
        // getText returns their literal text.
        return m_parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : m_parser.getText();
    }

    /** Null for a value this SDK does not know. */
    private <E extends Enum<E>> E enumValue(Class<E> type) throws IOException {
        String value = text();
        try {
            // Enum.valueOf needs an exact, case-sensitive match of a constant's name, so a value
            // that differs only in case also ends up null.
            return value == null ? null : Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
