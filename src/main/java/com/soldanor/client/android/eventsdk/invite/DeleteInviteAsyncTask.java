/*
 * Configures a RestAsyncTask whose URL deletes the invite with the given id, sent in a chosen
 * language, and whose reply is parsed as a JsonSuccess.
 */
package com.soldanor.client.android.eventsdk.invite;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;

import java.io.IOException;

class DeleteInviteAsyncTask extends RestAsyncTask<JsonSuccess> {
	private static final String URL_PATH = "delete-invite";

	public DeleteInviteAsyncTask(String inviteId) {
		// The one-argument form takes the language from EventAPI.getLanguageString.
		this(inviteId, EventAPI.getLanguageString());
	}

	public DeleteInviteAsyncTask(String inviteId, String language) {
		SpitfireUrlBuilder builder = new SpitfireUrlBuilder(URL_PATH);
		builder.appendQueryParameter("invite_id", inviteId);
		setUrl(builder.toString());
		setLanguage(language);
	}

	@Override
	protected JsonSuccess parseResponse(JsonParser parser)
			throws JsonParseException, IOException {
		return new SpitfireJsonParser(parser).parseJsonSuccess();
	}
}
