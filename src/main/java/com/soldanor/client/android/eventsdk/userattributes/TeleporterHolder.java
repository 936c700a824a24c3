package com.soldanor.client.android.eventsdk.userattributes;

/**
 * Holds the {@link Teleporter} that EventAPI's static block hands over.
 */
public final class TeleporterHolder {

	private static volatile Teleporter teleporter;

	private TeleporterHolder() {
	}

	public static void setTeleporter(Teleporter t) {
		teleporter = t;
	}

	static Teleporter getTeleporter() {
		return teleporter;
	}
}
