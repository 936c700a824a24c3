/*
 * Holds a serializable record of an accepted invite: its id, a claim count and the Invite object,
 * set and read through plain accessors. toString lists all three, and a null field prints as
 * "null" because StringBuilder.append does so.
 */
package com.soldanor.client.android.eventsdk.invite.model;

import java.io.Serializable;

public class AcceptedInvite implements Serializable {

    /**
     * A fixed version id lets instances serialized earlier still be read when compatible fields
     * are added.
     */
    private static final long serialVersionUID = 1550063963822920564L;

    private String _inviteId;

    private int _claimCount;

    private Invite _invite;

    public String getInviteId() {
        return _inviteId;
    }

    public void setInviteId(String _inviteId) {
        this._inviteId = _inviteId;
    }

    public int getClaimCount() {
        return _claimCount;
    }

    public void setClaimCount(int _claimCount) {
        this._claimCount = _claimCount;
    }

    public Invite getInvite() {
        return _invite;
    }

    public void setInvite(Invite _invite) {
        this._invite = _invite;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("AcceptedInvite [");
        result.append("_inviteId=").append(_inviteId).append(", ");
        result.append("_claimCount=").append(_claimCount).append(", ");
        result.append("_invite=").append(_invite).append("]");
        return result.toString();
    }

}
