package com.soldanor.client.android.eventsdk.invite;

import android.content.Intent;

import com.soldanor.client.android.eventsdk.invite.model.Invite;

/**
 * Builds the intents that open a mail app.
 */
class EmailIntentBuilder {
	private static final String TYPE = "message/rfc822";

	/** A mail to nobody: the kind of intent the mail apps take, for the app chooser. */
	public Intent createDummyIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(TYPE);
		return intent;
	}

	/** A mail to the contact's address with the invite's subject and message. */
	public Intent createIntent(Invite invite, Contact contact) {
		Intent intent = createDummyIntent();
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { contact.getAddress() });
		intent.putExtra(Intent.EXTRA_SUBJECT, invite.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, invite.getMessage());
		return intent;
	}
}
