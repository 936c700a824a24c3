package com.soldanor.client.android.eventsdk.invite;

import com.soldanor.client.android.eventsdk.invite.model.Invite;

import java.util.ArrayList;

/**
 * The invites registered for the picked Twitter friends, serializable so that it travels in the
 * direct-message screen's arguments.
 */
public class InviteList extends ArrayList<Invite> {
	private static final long serialVersionUID = 1L;
}
