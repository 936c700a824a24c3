package com.soldanor.client.android.eventsdk.invite.model;

import java.util.List;

/**
 * The body of a sync: the campaigns open to the app and the invites of this device's user.
 */
public class SyncResponse {

    private List<Campaign> m_campaigns;
    private List<Invite> m_invites;

    public List<Campaign> getCampaigns() {
        return m_campaigns;
    }

    public void setCampaigns(List<Campaign> campaigns) {
        m_campaigns = campaigns;
    }

    public List<Invite> getInvites() {
        return m_invites;
    }

    public void setInvites(List<Invite> invites) {
        m_invites = invites;
    }
}
