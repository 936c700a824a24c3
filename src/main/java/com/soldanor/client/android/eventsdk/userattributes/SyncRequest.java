/*
 * Posts every attribute whose state is not Normal to the user service, values for Add and names
 * for Remove, and sets them back to Normal when the service answers 2xx. With nothing changed, no
 * request is made. Each sent attribute is flagged as updating for the length of the call.
 */
package com.soldanor.client.android.eventsdk.userattributes;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.soldanor.client.android.eventsdk.EventAPI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the changed user attributes of this user and device to the user service: a JSON body
 * {"add": {name: [values]}, "remove": [names]}. When the service takes them, their states return
 * to Normal; otherwise they stay for the next sync.
 */
final class SyncRequest {

	private static final boolean loggable = Log.isLoggable("UserAttributes", Log.DEBUG);

	private final String url;
	private final AndroidHttpClient httpClient;

	SyncRequest(String url, AndroidHttpClient httpClient) {
		this.url = url;
		this.httpClient = httpClient;
	}

	/**
	 * JSON and HTTP failures reach the caller; the finally block still clears the updating flags.
	 */
	void run() throws Exception {
		UserAttributes attributes = EventAPI.userAttributes();
		// A copy, so the names reset after the call are exactly those sent.
		Map<String, UserAttributes.State> changed = new HashMap<String, UserAttributes.State>();
		for (Map.Entry<String, UserAttributes.State> entry : attributes.getAttributeStates().entrySet()) {
			if (entry.getValue() != UserAttributes.State.Normal) {
				changed.put(entry.getKey(), entry.getValue());
			}
		}
		if (changed.isEmpty()) {
			return;
		}

		JSONObject added = new JSONObject();
		JSONArray removed = new JSONArray();
		for (Map.Entry<String, UserAttributes.State> entry : changed.entrySet()) {
			attributes.setUpdating(entry.getKey(), true);
			if (entry.getValue() == UserAttributes.State.Add) {
				JSONArray values = new JSONArray();
				String[] stored = attributes.getAttributeValues(entry.getKey());
				// Absent values are sent as an empty array.
				for (int i = 0; stored != null && i < stored.length; i++) {
					values.put(stored[i]);
				}
				added.put(entry.getKey(), values);
			} else {
				removed.put(entry.getKey());
			}
		}

		// The path is the server address followed by users, v1, the org, the channel and
		// attributes, with the api key and device id as query parameters.
		Uri.Builder builder = Uri.parse(url).buildUpon().appendPath("users").appendPath("v1")
				.appendPath(EventAPI.getOrg()).appendPath(EventAPI.getChannel()).appendPath("attributes")
				.appendQueryParameter("apikey", EventAPI.getApiKey())
				.appendQueryParameter("device_id", EventAPI.getDeviceId());
		String medioUserId = TeleporterHolder.getTeleporter().getMedioUserId();
		if (medioUserId != null) {
			builder.appendQueryParameter("medio_user_id", medioUserId);
		}
		HttpPost post = new HttpPost(builder.build().toString());
		post.setEntity(new StringEntity(new JSONObject().put("add", added).put("remove", removed).toString(), "UTF-8"));
		post.setHeader("Content-Type", "application/json");

		try {
			HttpResponse response = httpClient.execute(post);
			int status = response.getStatusLine().getStatusCode();
			if (response.getEntity() != null) {
				// Reading the body to its end frees the connection for the next request on the
				// shared client.
				EntityUtils.consume(response.getEntity());
			}
			// Any other status leaves the states as they are, so the next sync sends them again.
			if (status >= 200 && status < 300) {
				for (String name : changed.keySet()) {
					attributes.putStateNow(name, UserAttributes.State.Normal);
				}
			} else if (loggable) {
				Log.d("UserAttributes", "Sync refused: " + response.getStatusLine());
			}
		} finally {
			for (String name : changed.keySet()) {
				attributes.setUpdating(name, false);
			}
		}
	}
}
