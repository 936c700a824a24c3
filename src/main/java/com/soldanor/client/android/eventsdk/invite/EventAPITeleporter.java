package com.soldanor.client.android.eventsdk.invite;

import java.util.List;
import java.util.Map;

/**
 * The invite package's way into EventAPI's package-private calls. EventAPI's static block sets
 * the instance before anything in this package runs.
 */
public abstract class EventAPITeleporter {

	private static EventAPITeleporter s_instance;

	public static EventAPITeleporter getInstance() {
		return s_instance;
	}

	public static void setInstance(EventAPITeleporter instance) {
		s_instance = instance;
	}

	/** Logs an event of the SDK's own type, with its DSS values and parameters (either may be null). */
	public abstract boolean logEvent(String type, List<String> dss, Map<String, String> params);

	/** The user id the user service gave this device, or null before it is known. */
	public abstract String getMedioUserId();
}
