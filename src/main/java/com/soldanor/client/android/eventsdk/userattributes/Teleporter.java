package com.soldanor.client.android.eventsdk.userattributes;

/**
 * What the user attributes need from EventAPI's package-private calls; held by
 * {@link TeleporterHolder}.
 */
public interface Teleporter {

	/** The user service's address (EventAPI's CCP_SERVER_URL). */
	String getCcpServerUrl();

	/** The user id the user service gave this device, or null before it is known. */
	String getMedioUserId();
}
