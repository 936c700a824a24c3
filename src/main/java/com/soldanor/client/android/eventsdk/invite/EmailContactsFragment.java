/*
 * Lists the contacts' email addresses by pointing a ContactsAdapter at the contacts provider's
 * email rows and wrapping it in an EmptyMessageAdapter that carries the no-contacts text.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;

/**
 * The device's contacts with email addresses, one row per address.
 */
public class EmailContactsFragment extends ContactsFragment {

	@Override
	protected ListAdapterWrapper<ContactsAdapter> createAdapter() {
		Context context = getActivity();
		// One activity context serves both the wrapper and the inner adapter; Email.ADDRESS names
		// the provider column that holds each row's address.
		return new EmptyMessageAdapter<ContactsAdapter>(context,
				new ContactsAdapter(context, Email.CONTENT_URI, Email.ADDRESS), Resources.NO_CONTACTS);
	}
}
