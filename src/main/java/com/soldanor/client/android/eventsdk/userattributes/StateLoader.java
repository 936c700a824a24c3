/*
 * Fills a shared map from the kept state preferences, each value read as the name of a State.
 */
package com.soldanor.client.android.eventsdk.userattributes;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * Loads the kept attribute states (each name with its state's name) into the states map.
 */
final class StateLoader implements Runnable {

	private final SharedPreferences statePrefs;
	private final Map<String, UserAttributes.State> states;

	StateLoader(SharedPreferences statePrefs, Map<String, UserAttributes.State> states) {
		this.statePrefs = statePrefs;
		this.states = states;
	}

	@Override
	public void run() {
		for (Map.Entry<String, ?> entry : statePrefs.getAll().entrySet()) {
			try {
				// String.valueOf turns any stored value into text, so "Add" gives State.Add; an
				// unknown name throws, is logged and skipped, and the remaining entries still
				// load.
				states.put(entry.getKey(), UserAttributes.State.valueOf(String.valueOf(entry.getValue())));
			} catch (IllegalArgumentException e) {
				Log.e("StateLoader", "Unknown state of attribute " + entry.getKey() + ": " + entry.getValue());
			}
		}
	}
}
