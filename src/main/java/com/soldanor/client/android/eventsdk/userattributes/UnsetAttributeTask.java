package com.soldanor.client.android.eventsdk.userattributes;

/**
 * Removes an attribute's values and marks it to be removed at the next sync.
 */
final class UnsetAttributeTask implements Runnable {

	private final UserAttributes attributes;
	private final String name;

	UnsetAttributeTask(UserAttributes attributes, String name) {
		this.attributes = attributes;
		this.name = name;
	}

	@Override
	public void run() {
		attributes.getPreferences().edit().remove(name).commit();
		attributes.putStateNow(name, UserAttributes.State.Remove);
	}
}
