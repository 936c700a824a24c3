/*
 * Uploads to one server URL when the SDK is configured. It opens an HTTP client named by the SDK
 * name-and-version constant and runs a SyncRequest on it. Any exception is logged, and the client
 * is closed in every case.
 */
package com.soldanor.client.android.eventsdk.userattributes;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.globals.Constants;

final class SyncRunnable implements Runnable {
    private String url;

    public SyncRunnable(String ccpUrl) {
        url = ccpUrl;
    }

    @Override
    public final void run() {
        // When the SDK is not configured, run returns without creating a client.
        if (EventAPI.isConfigured()) {
            AndroidHttpClient httpClient = AndroidHttpClient
                    .newInstance(Constants.SDK_NAME_VERSION);
            try {
                SyncRequest request = new SyncRequest(url, httpClient);
                request.run();
            } catch (Exception e) {
                Log.e("SyncRunnable", "Error running SyncRunnable", e);
            } finally {
                httpClient.close();
            }
        }
    }
}
