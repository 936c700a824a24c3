package com.soldanor.client.android.eventsdk.invite;

/**
 * A device contact picked for an invite: its display name and the one address (phone number or
 * email address) the invite goes to.
 */
public class Contact {
	private final String m_displayName;
	private final String m_address;

	public Contact(String displayName, String address) {
		m_displayName = displayName;
		m_address = address;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	public String getAddress() {
		return m_address;
	}
}
