package com.soldanor.client.android.eventsdk.userattributes;

/**
 * Gives the user service's address: EventAPI's CCP_SERVER_URL, reached through the
 * {@link TeleporterHolder}.
 */
final class ConfigProvider {

	private static final ConfigProvider instance = new ConfigProvider();

	private ConfigProvider() {
	}

	static ConfigProvider getInstance() {
		return instance;
	}

	String getServerUrl() {
		return TeleporterHolder.getTeleporter().getCcpServerUrl();
	}
}
