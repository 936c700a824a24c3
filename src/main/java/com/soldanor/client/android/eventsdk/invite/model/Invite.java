package com.soldanor.client.android.eventsdk.invite.model;

import java.io.Serializable;

/**
 * One invite of this device's user: to whom (the hashed contact id and the name), for which
 * campaign, its status and the rewards left to claim; a registered invite also carries the message
 * (with its link) and the mail subject to send.
 */
public class Invite implements Serializable {

    private static final long serialVersionUID = -2907731196400511164L;

    private String m_inviteId;
    private String m_campaignId;
    private String m_contactId;
    private String m_inviteeName;
    private InviteStatus m_inviteStatus;
    private int m_claimAvailableCount;
    private long m_inviteCreatedTime;
    private String m_subject;
    private String m_message;

    public String getInviteId() {
        return m_inviteId;
    }

    public void setInviteId(String inviteId) {
        m_inviteId = inviteId;
    }

    public String getCampaignId() {
        return m_campaignId;
    }

    public void setCampaignId(String campaignId) {
        m_campaignId = campaignId;
    }

    /** The invitee's id as the service keeps it: ContentUtils.hash of the address. */
    public String getContactId() {
        return m_contactId;
    }

    public void setContactId(String contactId) {
        m_contactId = contactId;
    }

    public String getInviteeName() {
        return m_inviteeName;
    }

    public void setInviteeName(String inviteeName) {
        m_inviteeName = inviteeName;
    }

    public InviteStatus getInviteStatus() {
        return m_inviteStatus;
    }

    public void setInviteStatus(InviteStatus inviteStatus) {
        m_inviteStatus = inviteStatus;
    }

    public int getClaimAvailableCount() {
        return m_claimAvailableCount;
    }

    public void setClaimAvailableCount(int claimAvailableCount) {
        m_claimAvailableCount = claimAvailableCount;
    }

    /** Milliseconds since the epoch. */
    public long getInviteCreatedTime() {
        return m_inviteCreatedTime;
    }

    public void setInviteCreatedTime(long inviteCreatedTime) {
        m_inviteCreatedTime = inviteCreatedTime;
    }

    /** The subject of a mail invite. */
    public String getSubject() {
        return m_subject;
    }

    public void setSubject(String subject) {
        m_subject = subject;
    }

    /** The text to send, the link included. */
    public String getMessage() {
        return m_message;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    /** Invites are the same when their ids are: a copy that came through a bundle finds its list entry. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Invite) || m_inviteId == null) {
            return false;
        }
        return m_inviteId.equals(((Invite) o).m_inviteId);
    }

    @Override
    public int hashCode() {
        return m_inviteId == null ? System.identityHashCode(this) : m_inviteId.hashCode();
    }
}
