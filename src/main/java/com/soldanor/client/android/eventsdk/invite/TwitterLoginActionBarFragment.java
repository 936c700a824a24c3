package com.soldanor.client.android.eventsdk.invite;

/**
 * The bar over the Twitter sign-in page: its title and back.
 */
public class TwitterLoginActionBarFragment extends NavigationActionBarFragment {

	public TwitterLoginActionBarFragment() {
		super(SpitfireLog.Page.TwitterLogin);
		setTitle(Resources.TWITTER_LOGIN);
	}
}
