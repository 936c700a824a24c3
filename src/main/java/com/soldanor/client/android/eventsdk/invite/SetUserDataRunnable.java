/*
 * Posts a JSON body holding the user id to the user-data endpoint, with Accept-Language and, when
 * known, a device id header. RestRunnable.run drives the request: it takes the URL set here,
 * builds the request through createRequest and reads the reply through parseResponse. run then
 * passes the response to onPostExecute on the same thread, which calls the success handler.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class SetUserDataRunnable extends RestRunnable<Boolean> {

	private static final String CLASS_TAG = SetUserDataRunnable.class.getSimpleName();

	private static final String URL_PATH = "user-data";

	public interface SuccessHandler {
		public void onSuccess();
	}

	/**
	 * Built once in the constructor; it stays null if JSON generation throws.
	 */
	protected String m_jsonString;
	private String m_language;
	private SuccessHandler m_successHandler;

	public SetUserDataRunnable(SuccessHandler successHandler) {
		// Reads the user id and language from EventAPI at construction, not when the request is
		// sent.
		this(successHandler, EventAPI.getUserId(), EventAPI.getLanguageString());
	}

	public SetUserDataRunnable(SuccessHandler successHandler, String userId, String language) {
		m_successHandler = successHandler;

		SpitfireUrlBuilder builder = new SpitfireUrlBuilder(URL_PATH);
		setUrl(builder.toString());

		m_language = language;

		UserDataJsonGenerator generator = new UserDataJsonGenerator();
		HashMap<String, String> map = new HashMap<String, String>();
		// The payload has a single key, which carries the user id.
		map.put("__medio_user_id", userId);
		try {
			m_jsonString = generator.write(map);
		} catch (JsonGenerationException e) {
			Log.e(CLASS_TAG, "Error generating JSON payload.", e);
		} catch (IOException e) {
			Log.e(CLASS_TAG, "Error generating JSON payload.", e);
		}
	}

	@Override
	protected Boolean parseResponse(JsonParser parser) throws JsonParseException, IOException {
		// hey, if it didn't blow up, it's good to go!
		return Boolean.TRUE;
	}

	@Override
	protected HttpUriRequest createRequest(URI uri) throws IOException {
		HttpPost postRequest = new HttpPost(uri);
		postRequest.addHeader("Content-Type", "application/json");
		postRequest.addHeader("Accept-Language", m_language);

		String deviceId = EventAPI.getDeviceId();
		// The device header is added only when a device id exists and the header is not already
		// set.
		if (deviceId != null && !postRequest.containsHeader("X-Medio-droid")) {
			postRequest.addHeader("X-Medio-droid", deviceId);
		}

		postRequest.setEntity(new StringEntity(m_jsonString, "UTF-8"));
		return postRequest;
	}

	@Override
	public void run() {
		super.run();
		// This onPostExecute is an ordinary method called synchronously, not an AsyncTask
		// callback.
		onPostExecute(getResponse());
	}

	protected void onPostExecute(Boolean result) {
		// Identity comparison works because parseResponse returns the Boolean.TRUE constant; a
		// null response skips the handler.
		if (result == Boolean.TRUE && m_successHandler != null) {
			m_successHandler.onSuccess();
		}
	}
}
