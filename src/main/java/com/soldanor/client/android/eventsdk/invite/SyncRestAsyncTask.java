/*
 * Runs a SyncRunnable with the default user and language synchronously in the background and
 * returns its parsed response as the task result.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.os.AsyncTask;

import com.soldanor.client.android.eventsdk.invite.model.SyncResponseWrapper;

class SyncRestAsyncTask extends AsyncTask<Void, Void, SyncResponseWrapper> {

	@Override
	protected SyncResponseWrapper doInBackground(Void... params) {
		SyncRunnable runnable = new SyncRunnable();

		runnable.run();

		return runnable.getResponse();
	}
}
