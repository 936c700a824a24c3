/*
 * Configures a RestAsyncTask whose URL creates invites for a campaign, carrying a transaction id
 * and the invitee ids as query parameters along with a language, and parses the reply as a
 * JsonSuccess.
 */
package com.soldanor.client.android.eventsdk.invite;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;

import java.io.IOException;

class FacebookCreateInviteAsyncTask extends RestAsyncTask<JsonSuccess> {
	private static final String URL_PATH = "fb-create-invite";

	public FacebookCreateInviteAsyncTask(String campaignId, String transId,
			String inviteeIds) {
		// The three-argument form takes the language from EventAPI.getLanguageString.
		this(campaignId, transId, inviteeIds, EventAPI.getLanguageString());
	}
	
	public FacebookCreateInviteAsyncTask(String campaignId, String transId, String inviteeIds, String language) {
		SpitfireUrlBuilder builder = new SpitfireUrlBuilder(URL_PATH);
		builder.appendQueryParameter("campaign_id", campaignId);
		builder.appendQueryParameter("trans_id", transId);
		// The invitee ids arrive as one String and go into a single query parameter as given.
		builder.appendQueryParameter("invitee_ids", inviteeIds);
		setUrl(builder.toString());
		setLanguage(language);
	}

	@Override
	protected JsonSuccess parseResponse(JsonParser parser)
			throws JsonParseException, IOException {
		return new SpitfireJsonParser(parser).parseJsonSuccess();
	}
}
