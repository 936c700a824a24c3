package com.soldanor.client.android.eventsdk.invite;

import com.soldanor.client.android.eventsdk.invite.model.Invite;

import java.util.List;

/**
 * Hears whether the service took a reward claim: one invite, or the invites of one batch.
 */
public interface AcceptedRewardListener {
    void onAccept(Invite invite, boolean success);

    void onAccept(List<Invite> invites, boolean success);
}
