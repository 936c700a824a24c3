package com.soldanor.client.android.eventsdk.invite.model;

/**
 * The answer of reg-invite and fb-get-invite-message: {"invite": {...}}.
 */
public class RegInviteResponseWrapper {

    private Invite m_invite;

    public Invite getInvite() {
        return m_invite;
    }

    public void setInvite(Invite invite) {
        m_invite = invite;
    }
}
