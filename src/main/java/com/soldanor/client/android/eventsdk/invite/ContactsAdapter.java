/*
 * Queries the contacts provider once, at construction and on the calling thread, for each row's
 * display name and address, sorted by name with localized collation. Rows with an address become
 * Contacts. Check state lives apart from the views, keyed by position, and getView binds it
 * through a ContactViewHolder on each row it builds or recycles.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lists the device's contacts that have an address of one kind (a row per phone number or email
 * address), read from the contacts provider, and keeps which positions are checked.
 */
class ContactsAdapter extends ArrayAdapter<Contact> {

	/**
	 * Keyed by adapter position; a position never set reads as false.
	 */
	private final SparseBooleanArray m_checked = new SparseBooleanArray();

	/**
	 * @param uri the contacts provider's data table of one kind, e.g. Phone.CONTENT_URI
	 * @param addressColumn that table's address column, e.g. Phone.NUMBER
	 */
	public ContactsAdapter(Context context, Uri uri, String addressColumn) {
		// No layout resource is needed, as getView builds rows in code.
		super(context, 0);
		String name = ContactsContract.Contacts.DISPLAY_NAME;
		// The projection order fixes the column indices read below: 0 is the name and 1 is the
		// address.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { name, addressColumn },
				null, null, name + " COLLATE LOCALIZED ASC");
		// query may return null, which leaves the adapter empty.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String address = cursor.getString(1);
					// Rows with a null or empty address are skipped, so positions count only the
					// kept rows.
					if (address != null && address.length() > 0) {
						add(new Contact(cursor.getString(0), address));
					}
				}
			} finally {
				// Closed in finally, even if reading a row throws.
				cursor.close();
			}
		}
	}

	public boolean getChecked(int position) {
		return m_checked.get(position);
	}

	public void setChecked(int position, boolean checked) {
		m_checked.put(position, checked);
	}

	public SparseBooleanArray getCheckedItemPositions() {
		// Returns the field itself, so a caller's changes also change what the rows show.
		return m_checked;
	}

	public Contact getContact(int position) {
		return getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder;
		// A recycled view is reused only if it carries a holder from createRow; any other view is
		// replaced.
		if (convertView != null && convertView.getTag() instanceof ContactViewHolder) {
			holder = (ContactViewHolder) convertView.getTag();
		} else {
			convertView = createRow(getContext());
			holder = (ContactViewHolder) convertView.getTag();
		}
		Contact contact = getItem(position);
		holder.getName().setText(contact.getDisplayName());
		holder.getAddress().setText(contact.getAddress());
		// Set on every bind, since a recycled row still shows the box state of the position it
		// last held.
		holder.getCheckBox().setChecked(getChecked(position));
		return convertView;
	}

	private static View createRow(Context context) {
		Resources res = new Resources(context);
		LinearLayout row = new LinearLayout(context);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(res.dpToPx(48));

		// The row takes the clicks (ContactsFragment toggles the state), not the box.
		CheckBox checkBox = new CheckBox(context);
		checkBox.setFocusable(false);
		checkBox.setClickable(false);
		row.addView(checkBox);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(context);
		name.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		TextView address = new TextView(context);
		address.setTextAppearance(context, android.R.style.TextAppearance_Small);
		texts.addView(name);
		texts.addView(address);
		row.addView(texts);

		// getView finds the row's views through this tag instead of searching the hierarchy.
		row.setTag(new ContactViewHolder(checkBox, name, address));
		return row;
	}
}
