/*
 * Sends accept-reward requests off the main thread. doInBackground builds an AcceptRewardRunnable
 * from the task's invites and runs it synchronously. AsyncTask then delivers the parsed
 * JsonSuccess to onPostExecute.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.os.AsyncTask;

import com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite;

class AcceptRewardAsyncTask extends AsyncTask<AcceptedInvite, Void, JsonSuccess> {
    public AcceptRewardAsyncTask() {
    }

    /**
     * Executes an AcceptRewardRunnable in the background.
     *
     * See {@link AcceptRewardRunnable#AcceptRewardRunnable(com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite...)}
     */
    @Override
    protected JsonSuccess doInBackground(AcceptedInvite... invites) {
        final AcceptRewardRunnable runnable = new AcceptRewardRunnable(invites);
        runnable.run();
        return runnable.getResponse();
    }
}
