/*
 * Registers invites in the background. Each Invitee passed to execute becomes one GET request that
 * shares the campaign and channel parameters fixed at construction and adds its own contact id and
 * name. Requests run one after another through a RestWrapper, which calls back into parseResponse
 * for each 200 body, and the results are collected in invitee order.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.RegInviteResponseWrapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

class RegInviteAsyncTask extends AsyncTask<Invitee, Void, List<RegInviteResponseWrapper>> implements
        RestResponseParser<RegInviteResponseWrapper> {

    private static final String CLASS_TAG = null;

    private static final String URL_PATH = "reg-invite";

    private static final String QUERY_PARAM_CAMPAIGN_ID = "campaign_id";

    private static final String QUERY_PARAM_CONTACT_ID = "contact_id";

    private static final String QUERY_PARAM_CHANNEL = "channel";
    
    private static final String QUERY_PARAM_INVITEE_NAME = "invitee_name";

    private Uri m_baseUri;

    private String m_language;

    /**
     * This constructor uses the app's language string.
     * 
     * @param campaignId the campaign id
     * @param channel the sending channel
     */
    public RegInviteAsyncTask(String campaignId, String channel) {
        this(campaignId, channel, null);
    }

    /**
     * Constructor which takes a language string for api language dependent results, for e.g. en, en_us etc
     * 
     * @param campaignId the campaign id
     * @param channel the sending channel
     * @param language the language string, or null to use the app's language
     */
    public RegInviteAsyncTask(String campaignId, String channel, String language) {
        // A null language falls back to EventAPI's language string, which is then sent as
        // Accept-Language on every request.
        if (language == null) {
            this.m_language = EventAPI.getLanguageString();
        } else {
            this.m_language = language;
        }
        SpitfireUrlBuilder builder = new SpitfireUrlBuilder(URL_PATH);
        builder.appendQueryParameter(QUERY_PARAM_CAMPAIGN_ID, campaignId);
        builder.appendQueryParameter(QUERY_PARAM_CHANNEL, channel);
        // The base URI is built once; each invitee's parameters are added to a copy of it in
        // doInBackground.
        m_baseUri = builder.build();
    }

    @Override
    protected List<RegInviteResponseWrapper> doInBackground(final Invitee... invitees) {
        RestWrapper<RegInviteResponseWrapper> restWrapper = new RestWrapper<RegInviteResponseWrapper>(this);

        List<RegInviteResponseWrapper> responses = new ArrayList<RegInviteResponseWrapper>();
        for (Invitee invitee : invitees) {
            // buildUpon gives a new builder each time, so one invitee's contact_id and
            // invitee_name never carry over into the next request.
            final Uri.Builder builder = m_baseUri.buildUpon();
            builder.appendQueryParameter(QUERY_PARAM_CONTACT_ID, invitee.getInviteeId());
            builder.appendQueryParameter(QUERY_PARAM_INVITEE_NAME, invitee.getInviteeName());

            try {
                HttpGet httpGet = new HttpGet(new URI(builder.toString()));
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("Accept-Language", this.m_language);

                // doRestCall blocks on the network, which is why it runs in doInBackground. It
                // returns null when the call fails, and that null is still added to the list.
                RegInviteResponseWrapper response = restWrapper.doRestCall(httpGet);
                responses.add(response);
            } catch (URISyntaxException e) {
                Log.e(CLASS_TAG, "URISyntaxException while registering invite", e);
            }
        }

        return responses;
    }

    @Override
    public RegInviteResponseWrapper parseResponse(JsonParser parser) throws JsonParseException, IOException {
        // Called by RestWrapper only for a 200 response; the JSON mapping itself is done by
        // SpitfireJsonParser.
        return new SpitfireJsonParser(parser).parseRegInviteResponseWrapper();
    }
}
