package com.soldanor.client.android.eventsdk.invite;

/**
 * The bar over a contacts screen: its title and back.
 */
public class ContactsActionBarFragment extends NavigationActionBarFragment {

	public ContactsActionBarFragment() {
		super(SpitfireLog.Page.Contacts);
		setTitle(Resources.SELECT_CONTACTS);
	}
}
