/*
 * Bridges the invite and user attribute packages to EventAPI's package-private statics; each
 * method forwards one call, unchanged except for the copy below.
 */
package com.soldanor.client.android.eventsdk;

import com.soldanor.client.android.eventsdk.invite.EventAPITeleporter;
import com.soldanor.client.android.eventsdk.userattributes.Teleporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the invite and user attribute packages on to EventAPI's package-private calls.
 */
final class EventAPITeleporterImpl extends EventAPITeleporter implements Teleporter {

	@Override
	public boolean logEvent(String type, List<String> dss, Map<String, String> params) {
		// The dss list is copied, so the caller's later changes to it don't reach the call; null
		// passes on as null.
		return EventAPI.logInternalEvent(type, dss == null ? null : new ArrayList<String>(dss), params);
	}

	@Override
	public String getMedioUserId() {
		return EventAPI.getStoredUserId();
	}

	@Override
	public String getCcpServerUrl() {
		return EventAPI.getCcpServerUrl();
	}
}
