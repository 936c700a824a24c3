package com.soldanor.client.android.eventsdk.invite;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * A {@link Runnable} that notifies the Spitfire service of invite acceptances.
 *
 * <p>To send a JSON array of invite acceptances:
 * <pre>
 *     final AcceptRewardRunnable task = new AcceptRewardRunnable(acceptedInvites);
 *     task.run();
 *     JsonSuccess result = task.getResponse();
 * </pre>
 *
 */
public class AcceptRewardRunnable extends RestRunnable<JsonSuccess> implements RestResponseParser<JsonSuccess> {
    private static final String URL_PATH = "accept-reward";
    private String m_language;
    private static final String CLASS_TAG = "AcceptRewardRunnable";
    /**
     * Always true, so every request body is written to the debug log.
     */
    private static final boolean D = true;
    /**
     * Held by reference and serialized only when createRequest runs, so changes to the array
     * before then are sent.
     */
    private AcceptedInvite[] m_invites;

    /**
     * Creates a AcceptRewardRunnable. The argument will be serialized into a JSON Acceptances array.
     * The service's response is parsed into a {@link JsonSuccess}.
     *
     * See {@link com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite}
     *
     * @param invites                   Accepted {@link com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite} array
     */
    public AcceptRewardRunnable(final AcceptedInvite... invites) {
        // The language is looked up when the object is built, not when the request runs.
        this(invites,
             EventAPI.getLanguageString());
    }

    /**
     * Creates a AcceptRewardRunnable. The argument will be serialized into a JSON Acceptances array.
     * The service's response is parsed into a {@link JsonSuccess}.
     *
     * See {@link com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite}
     *
     * @param invites                   Accepted {@link com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite} array
     * @param language                  Language code
     */
    public AcceptRewardRunnable(final AcceptedInvite[] invites,
                               final String language) {
        m_invites = invites;
        // The URL is fixed here, so it is the same every time this runnable runs.
        final SpitfireUrlBuilder urlBuilder = new SpitfireUrlBuilder(URL_PATH);
        setUrl(urlBuilder.toString());
        m_language = language;
    }

    @Override
    public JsonSuccess parseResponse(final JsonParser jp) throws JsonParseException, IOException {
        return new SpitfireJsonParser(jp).parseJsonSuccess();
    }

    @Override
    protected HttpUriRequest createRequest(final URI uri) throws IOException {
        final HttpPost req = new HttpPost(uri);
        req.addHeader("Accept", "application/json");
        req.addHeader("Accept-Language", m_language);
        req.addHeader("Content-Type", "application/json");

        final String deviceID = EventAPI.getDeviceId();
        // The header is only sent when a device ID is known; setHeader replaces any earlier value
        // under the same name.
        if (deviceID != null) {
            req.setHeader("X-Medio-droid", deviceID);
        }

        // If serialization fails, the error is logged and the POST is still returned, with no
        // body.
        try {
            final InviteJsonGenerator jsonGenerator = new InviteJsonGenerator();

            // Serialize the array of invites into a JSON string.
            final String json = jsonGenerator.write(m_invites);

            // Add the string as the request's body.
            req.setEntity(new StringEntity(json, "UTF-8"));

            if (D) Log.d(CLASS_TAG, json);
        }
        catch (final IOException e) {
            Log.e(CLASS_TAG, "Unable to serialize invite.");
        }

        return req;
    }
}
