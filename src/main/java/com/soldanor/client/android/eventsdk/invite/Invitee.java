package com.soldanor.client.android.eventsdk.invite;

/**
 * Whom an invite is registered for: the invitee id (the encoded address or screen name) and the
 * name shown in the invite list.
 */
public class Invitee {

    private String m_inviteeId;
    private String m_inviteeName;

    public String getInviteeId() {
        return m_inviteeId;
    }

    public void setInviteeId(String inviteeId) {
        m_inviteeId = inviteeId;
    }

    public String getInviteeName() {
        return m_inviteeName;
    }

    public void setInviteeName(String inviteeName) {
        m_inviteeName = inviteeName;
    }
}
