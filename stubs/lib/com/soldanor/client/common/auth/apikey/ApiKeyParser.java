// Stand-in for the SDK maker's common library class of the same name (not in this source; its key
// format can't be had). It reads keys written "org/channel" or "org/channel/username/password";
// any other key is opaque: org is "k" + its first 8 characters, channel "k" + the next 8,
// lower-cased, with no username or password.
package com.soldanor.client.common.auth.apikey;

import java.util.Locale;

public final class ApiKeyParser {

	private final String org;
	private final String channel;
	private final String username;
	private final String password;

	private ApiKeyParser(String org, String channel, String username, String password) {
		this.org = org;
		this.channel = channel;
		this.username = username;
		this.password = password;
	}

	public static ApiKeyParser parse(String apiKey) {
		String[] parts = apiKey.split("/", -1);
		if (parts.length == 2 || parts.length == 4) {
			return new ApiKeyParser(parts[0], parts[1], parts.length == 4 ? parts[2] : null,
					parts.length == 4 ? parts[3] : null);
		}
		String key = apiKey.toLowerCase(Locale.US);
		return new ApiKeyParser("k" + key.substring(0, Math.min(8, key.length())),
				"k" + key.substring(Math.min(8, key.length()), Math.min(16, key.length())), null, null);
	}

	public String getOrg() {
		return org;
	}

	public String getChannel() {
		return channel;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
