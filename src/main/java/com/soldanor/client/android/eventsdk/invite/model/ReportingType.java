package com.soldanor.client.android.eventsdk.invite.model;

/**
 * Who reports a campaign's rewards: the app (CLIENT) claims them itself, the service (SERVER)
 * reports them on its own.
 */
public enum ReportingType {
    CLIENT,
    SERVER
}
