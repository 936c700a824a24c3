package com.soldanor.client.android.eventsdk.invite;

import java.util.List;

/**
 * Told which contacts the user checked when the contacts screen's Continue is pressed.
 */
public interface ContactSelectListener {
	public void onContactsSelect(List<Contact> contacts);
}
