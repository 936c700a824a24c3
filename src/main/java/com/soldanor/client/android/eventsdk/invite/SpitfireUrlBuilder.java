/*
 * Builds service URLs from the RestRunnable base URL plus one path segment and the apikey and
 * device_id query parameters, adding medio_user_id when one is known. Callers may append more
 * parameters before reading the result through toString or build.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.net.Uri;

import com.soldanor.client.android.eventsdk.EventAPI;

public class SpitfireUrlBuilder {

	Uri.Builder m_builder;
	
	private String m_path;
	private String m_apiKey;
	private String m_medioUserId;
	private String m_deviceId;
	
	public SpitfireUrlBuilder(String path) {
		// The defaults come from EventAPI and EventAPITeleporter at construction time.
		this(path, EventAPI.getApiKey(), EventAPI.getDeviceId(), EventAPITeleporter.getInstance().getMedioUserId());
	}
	
	public SpitfireUrlBuilder(String path, String apiKey, String deviceId, String medioUserId) {
		m_path = path;
		m_apiKey = apiKey;
		m_deviceId = deviceId;
		m_medioUserId = medioUserId;
		
		m_builder = Uri.parse(RestRunnable.SERVICE_BASE_URL).buildUpon();
		
		m_builder.appendPath(m_path);
		m_builder.appendQueryParameter("apikey", m_apiKey);
		m_builder.appendQueryParameter("device_id", m_deviceId);
		
		// Only medio_user_id is skipped when null; apikey and device_id are always appended.
		if(m_medioUserId != null) {
			m_builder.appendQueryParameter("medio_user_id", m_medioUserId);
		}
	}

	public void appendQueryParameter(String key, String value) {
		// Appending adds a parameter and never replaces one, so repeating a key repeats it in the
		// URL.
		m_builder.appendQueryParameter(key, value);
	}
	
	public Uri build() {
		return m_builder.build();
	}
	
	public String toString() {
		return m_builder.toString();
	}

}
