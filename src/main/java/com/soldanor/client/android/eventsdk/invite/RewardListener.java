package com.soldanor.client.android.eventsdk.invite;

import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;

import java.util.HashMap;
import java.util.List;

/**
 * Hears the rewards that can be claimed: onReward for each invite with claims left, then onRewards
 * once with all of them, their campaigns by id and the total of claims.
 */
public abstract class RewardListener {

    /**
     * Called for each claimable invite before onRewards; a listener that wants only the summary
     * leaves it as it is.
     */
    public void onReward(Invite invite, Campaign campaign) {
    }

    public abstract void onRewards(List<Invite> invites, HashMap<String, Campaign> campaigns, int totalClaimsAvailable);
}
