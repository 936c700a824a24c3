package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The device's contacts with phone numbers, one row per number.
 */
public class SMSContactsFragment extends ContactsFragment {

	@Override
	protected ListAdapterWrapper<ContactsAdapter> createAdapter() {
		Context context = getActivity();
		return new EmptyMessageAdapter<ContactsAdapter>(context,
				new ContactsAdapter(context, Phone.CONTENT_URI, Phone.NUMBER), Resources.NO_CONTACTS);
	}
}
