package com.soldanor.client.android.eventsdk.invite;

/**
 * The bar over the screen shown while invites are sent: its title and back.
 */
public class InviteActionBarFragment extends NavigationActionBarFragment {

	public InviteActionBarFragment() {
		super(SpitfireLog.Page.InviteAction);
		setTitle(Resources.SENDING_INVITES);
	}
}
