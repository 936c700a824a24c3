package com.soldanor.client.android.eventsdk.invite.model;

/**
 * Where an invite stands: registered but not yet sent (GENERATED), sent (PENDING), followed by the
 * invitee (CLICKED), the app installed (INSTALLED), the reward claimed (CLAIMED).
 */
public enum InviteStatus {
    GENERATED,
    PENDING,
    CLICKED,
    INSTALLED,
    CLAIMED
}
