/*
 * Fetches sync data. It builds the sync URL, adds user_id when one is given and hands the language
 * to RestRunnable. The reply is parsed by SpitfireJsonParser into a SyncResponseWrapper.
 */
package com.soldanor.client.android.eventsdk.invite;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.SyncResponseWrapper;

import java.io.IOException;

public class SyncRunnable extends RestRunnable<SyncResponseWrapper> {

	private static final String URL_PATH = "sync";

	public SyncRunnable() {
		this(EventAPI.getUserId(), EventAPI.getLanguageString());
	}

	public SyncRunnable(String userId, String language) {
		SpitfireUrlBuilder builder = new SpitfireUrlBuilder(URL_PATH);

		// A null user id leaves out the parameter rather than sending an empty one.
		if(userId != null) {
			builder.appendQueryParameter("user_id", userId);
		}

		setUrl(builder.toString());

		// The language goes to the base class through setLanguage, unlike SetUserDataRunnable,
		// which sets its own Accept-Language header.
		setLanguage(language);
	}

	@Override
	protected SyncResponseWrapper parseResponse(JsonParser parser) throws JsonParseException, IOException {
		SpitfireJsonParser spitfireParser = new SpitfireJsonParser(parser);
		return spitfireParser.parseSyncResponseWrapper();
	}
}
