package com.soldanor.client.android.eventsdk.invite;

import android.content.Intent;
import android.net.Uri;

import com.soldanor.client.android.eventsdk.invite.model.Invite;

/**
 * Builds the intents that open an SMS app.
 */
class SMSIntentBuilder {
	private static final String SCHEME = "smsto:";

	/** An SMS to nobody: the kind of intent the SMS apps take, for the app chooser. */
	public Intent createDummyIntent() {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse(SCHEME));
	}

	/** An SMS to the contact's number with the invite's message. */
	public Intent createIntent(Invite invite, Contact contact) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(SCHEME + Uri.encode(contact.getAddress())));
		intent.putExtra("sms_body", invite.getMessage());
		return intent;
	}
}
