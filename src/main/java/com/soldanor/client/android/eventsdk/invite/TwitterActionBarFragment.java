package com.soldanor.client.android.eventsdk.invite;

/**
 * The bar over the Twitter direct-message screen: its title and back.
 */
public class TwitterActionBarFragment extends NavigationActionBarFragment {

	public TwitterActionBarFragment() {
		super(SpitfireLog.Page.TwitterDirectMessage);
		setTitle(Resources.DIRECT_MESSAGE);
	}
}
