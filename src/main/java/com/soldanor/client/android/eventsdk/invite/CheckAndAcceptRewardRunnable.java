package com.soldanor.client.android.eventsdk.invite;

import com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.SyncResponseWrapper;

import java.util.List;

/**
 * <p>Syncs user's invites to Spitfire and then checks the response to see if there are any new
 * invites to accept. If SyncRunnable is successful then the accepted invites are accepted,
 * otherwise, the code stops.</p>
 *
 * <p>If the acceptance gets a response, the accepted invites are available from
 * {@link #getInvitesToReward()}.</p>
 *
 */

public class CheckAndAcceptRewardRunnable implements Runnable {
    private static final String CLASS_TAG = CheckAndAcceptRewardRunnable.class.getName();

    private List<Invite> m_invitesToReward;

    public CheckAndAcceptRewardRunnable() {
    }

    @Override
    public void run() {
        // Both requests run synchronously on the calling thread.
        SyncRunnable syncRunnable = new SyncRunnable();
        syncRunnable.run();

        SyncResponseWrapper syncResponseWrapper = syncRunnable.getResponse();

        // A null sync response ends the run, leaving getInvitesToReward null.
        if (syncResponseWrapper != null) {
            List<Invite> inviteList = syncResponseWrapper.getSyncResponse().getInvites();

            List<Campaign> campaignList = syncResponseWrapper.getSyncResponse().getCampaigns();

            // Only invites returned here are sent for acceptance.
            List<Invite> invitesToAccept = Inviter.checkAcceptedInvites(null, inviteList, campaignList);

            if (invitesToAccept != null && invitesToAccept.size() != 0) {
                AcceptedInvite[] invites = new AcceptedInvite[invitesToAccept.size()];

                for (int i = 0; i < invitesToAccept.size(); i++) {
                    invites[i] = Inviter.inviteToAcceptedInvite(invitesToAccept.get(i));
                }

                if (invites.length != 0) {
                    AcceptRewardRunnable acceptRewardRunnable = new AcceptRewardRunnable(invites);
                    acceptRewardRunnable.run();
                    JsonSuccess jsonSuccess = acceptRewardRunnable.getResponse();

                    if (jsonSuccess != null) {
                        // Recorded only when the acceptance request gets a response; otherwise the
                        // getter stays null.
                        m_invitesToReward = invitesToAccept;
                    }
                }
            }
        }
    }

    /**
     * Null until run completes an acceptance, and also when nothing needed accepting.
     */
    public List<Invite> getInvitesToReward() {
        return m_invitesToReward;
    }
}
