package com.soldanor.client.android.eventsdk.invite;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Friendship;

/**
 * The Twitter friends picked on the contacts screen, serializable so that it travels in the
 * direct-message screen's arguments.
 */
public class FriendshipList extends ArrayList<Friendship> {
	private static final long serialVersionUID = 1L;

	public FriendshipList(List<Friendship> friendships) {
		super(friendships);
	}
}
