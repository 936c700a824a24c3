/*
 * Configures a RestAsyncTask whose URL fetches the invite message for a campaign in a given
 * language, and parses the reply into a RegInviteResponseWrapper.
 */
package com.soldanor.client.android.eventsdk.invite;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.RegInviteResponseWrapper;

import java.io.IOException;

class FacebookGetInviteMessageAsyncTask extends
		RestAsyncTask<RegInviteResponseWrapper> {
	private static final String URL_PATH = "fb-get-invite-message";

	public FacebookGetInviteMessageAsyncTask(String campaignId) {
		// The one-argument form takes the language from EventAPI.getLanguageString.
		this(campaignId, EventAPI.getLanguageString());
	}
	
	public FacebookGetInviteMessageAsyncTask(String campaignId, String language) {
		SpitfireUrlBuilder builder = new SpitfireUrlBuilder(URL_PATH);
		builder.appendQueryParameter("campaign_id", campaignId);
		setUrl(builder.toString());
		setLanguage(language);
	}

	@Override
	protected RegInviteResponseWrapper parseResponse(JsonParser parser)
			throws JsonParseException, IOException {
		// The reply is read as the same wrapper type that the email flow receives from
		// RegInviteAsyncTask.
		return new SpitfireJsonParser(parser)
				.parseRegInviteResponseWrapper();
	}
}
