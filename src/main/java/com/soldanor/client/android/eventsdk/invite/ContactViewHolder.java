package com.soldanor.client.android.eventsdk.invite;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The views of one contacts row, kept as the row's tag.
 */
class ContactViewHolder {
	private final CheckBox m_checkBox;
	private final TextView m_name;
	private final TextView m_address;

	ContactViewHolder(CheckBox checkBox, TextView name, TextView address) {
		m_checkBox = checkBox;
		m_name = name;
		m_address = address;
	}

	public CheckBox getCheckBox() {
		return m_checkBox;
	}

	TextView getName() {
		return m_name;
	}

	TextView getAddress() {
		return m_address;
	}
}
