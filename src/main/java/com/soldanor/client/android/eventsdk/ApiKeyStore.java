package com.soldanor.client.android.eventsdk;

import android.content.Context;

/**
 * Keeps the API key in the app's private preferences, so a later configure without a key finds it.
 */
class ApiKeyStore {

	private static final String KEY_API_KEY = "apiKey";

	private final Context context;

	ApiKeyStore(Context context) {
		this.context = context.getApplicationContext();
	}

	String getApiKey() {
		return ContentUtils.prefs(context).getString(KEY_API_KEY, null);
	}

	void setApiKey(String apiKey) {
		ContentUtils.prefs(context).edit().putString(KEY_API_KEY, apiKey).commit();
	}
}
