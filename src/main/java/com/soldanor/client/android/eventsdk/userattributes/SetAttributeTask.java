package com.soldanor.client.android.eventsdk.userattributes;

/**
 * Stores an attribute's values and marks it to be added at the next sync.
 */
final class SetAttributeTask implements Runnable {

	private final UserAttributes attributes;
	private final String name;
	private final String[] values;

	SetAttributeTask(UserAttributes attributes, String name, String[] values) {
		this.attributes = attributes;
		this.name = name;
		this.values = values;
	}

	@Override
	public void run() {
		attributes.getPreferences().edit()
				.putString(name, new StringArraySerializer().serialize(values)).commit();
		attributes.putStateNow(name, UserAttributes.State.Add);
	}
}
