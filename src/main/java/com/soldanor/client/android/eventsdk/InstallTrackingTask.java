/*
 * Builds a URL-encoded form from package facts and EventAPI's ids in doInBackground, posts it
 * through HttpRequestHelper, and marks the install tracked only on a 2xx status; the Boolean
 * result says whether it did.
 */
package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.soldanor.client.android.eventsdk.globals.Constants;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Tells the install-tracking server ({@link EventAPI#INSTALL_TRACKING_URL}) of this install: a
 * form post of the package, its version, the org, channel, anonymous id and device id, with the API
 * key as a header. After a 2xx answer the install counts as tracked and is not told again.
 */
class InstallTrackingTask extends AsyncTask<Void, Void, Boolean> {

    private static final boolean debugLogging = Log.isLoggable("InstallTrackingTask", Log.DEBUG);

    private final Context context;

    InstallTrackingTask(Context context) {
        // The application context is kept, so the task holds no activity while it runs in the
        // background.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... unused) {
        PackageInfo packageInfo = ContentUtils.getPackageInfo(context);
        StringBuilder form = new StringBuilder();
        field(form, "package", context.getPackageName());
        // Null values are left out of the form, so a missing package info just drops the version
        // field.
        field(form, "version", packageInfo == null ? null : Integer.toString(packageInfo.versionCode));
        field(form, "org", EventAPI.getOrg());
        field(form, "channel", EventAPI.getChannel());
        field(form, "anon_id", EventAPI.getAnonymousId(context));
        field(form, "device_id", EventAPI.getDeviceId());

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Without a kept API key the header is omitted rather than sent empty.
        if (EventAPI.getApiKey() != null) {
            headers.put("x-avalanche-api-key", EventAPI.getApiKey());
        }
        HttpRequestHelper helper = new HttpRequestHelper();
        helper.setSdkNameVersion(Constants.SDK_NAME_VERSION);
        HttpResponse response = helper.post(EventAPI.INSTALL_TRACKING_URL, null, null, headers,
                form.toString().getBytes(StandardCharsets.UTF_8));
        // A failed post gives null, mapped to status 0, which falls outside 200–299 and so leaves
        // shouldTrackInstall true.
        int status = response == null ? 0 : response.getStatusLine().getStatusCode();
        if (debugLogging) {
            Log.d("InstallTrackingTask", "install tracking status: " + status);
        }
        if (status >= 200 && status < 300) {
            ContentUtils.setInstallTracked(context);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private static void field(StringBuilder form, String name, String value) {
        if (value != null) {
            // Pairs are joined by '&' after the first, each value percent-encoded (space as %20);
            // package a.b then version 7 gives package=a.b&version=7.
            form.append(form.length() > 0 ? "&" : "").append(name).append('=').append(ContentUtils.encode(value));
        }
    }
}
