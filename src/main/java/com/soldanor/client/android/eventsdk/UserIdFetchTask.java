/*
 * Runs off the main thread as an AsyncTask. It builds a GET to users/v1/{org}/{channel}/userid
 * under the user service URL, with the api key and device id as query parameters, plus the
 * publisher's user id when one is set. It then reads medio_user_id from the JSON body. A non-200
 * status, a missing entity, or any network or parse failure ends in null. onPostExecute only logs
 * the outcome on the main thread.
 */
package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.soldanor.client.android.eventsdk.globals.Constants;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks the user service (CCP_SERVER_URL) for the user id of this device, or of the publisher's
 * user id when one is set. The result is that id, or null when the service could not be asked.
 */
class UserIdFetchTask extends AsyncTask<Void, Void, String> {

	private static final boolean debugLogging = Log.isLoggable("UserIdFetchTask", Log.DEBUG);

	private final String org;
	private final String channel;
	private final String apiKey;

	UserIdFetchTask(Context context, String org, String channel, String apiKey) {
		this.org = org;
		this.channel = channel;
		this.apiKey = apiKey;
	}

	@Override
	protected String doInBackground(Void... params) {
		// appendPath encodes each segment, so an org or channel that holds a slash stays one path
		// segment.
		Uri.Builder builder = Uri.parse(EventAPI.CCP_SERVER_URL).buildUpon()
				.appendPath("users").appendPath("v1").appendPath(org).appendPath(channel)
				.appendPath("userid").appendQueryParameter("apikey", apiKey)
				.appendQueryParameter("device_id", EventAPI.getDeviceId());
		String publisherUserId = EventAPI.getUserId();
		// The user_id parameter is left out entirely, not sent empty, when the publisher has set
		// no user id.
		if (publisherUserId != null) {
			builder.appendQueryParameter("user_id", publisherUserId);
		}
		// The SDK name and version string becomes the client's user agent.
		AndroidHttpClient client = AndroidHttpClient.newInstance(Constants.SDK_NAME_VERSION);
		try {
			HttpResponse response = client.execute(new HttpGet(builder.build().toString()));
			// A response with no entity gives a null body, which the next check treats like a bad
			// status.
			String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || body == null) {
				if (debugLogging) {
					Log.d("UserIdFetchTask", "user id not fetched: " + response.getStatusLine());
				}
				return null;
			}
			// A body that is not a JSON object throws into the catch below; a missing key yields
			// the null fallback.
			return new JSONObject(body).optString("medio_user_id", null);
		} catch (Exception e) {
			if (debugLogging) {
				Log.d("UserIdFetchTask", "user id not fetched", e);
			}
			return null;
		} finally {
			// Runs on every path, including the early null returns, so the client is always
			// released.
			client.close();
		}
	}

	@Override
	protected void onPostExecute(String userId) {
		if (debugLogging) {
			Log.d("UserIdFetchTask", "user id: " + userId);
		}
	}
}
