package com.soldanor.client.android.eventsdk.invite;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;

import java.io.IOException;

/**
 * <p>
 * An {@link android.os.AsyncTask AsyncTask} that notifies the
 * Spitfire
 * service of invite confirmations.
 * </p>
 * <p>
 * To send an invite confirmation and process the result with {@link #onPostExecute(Object)}:
 * <pre>
 *     final class MyConfirmInviteAsyncTask extends ConfirmInviteAsyncTask {
 *         &#64;Override protected void onPostExecute(JsonSuccess result) {
 *             // Handle result.
 *         }
 *     }
 *
 *     new MyConfirmInviteAsyncTask(invite.getInviteId()).execute();
 * </pre>
 * </p>
 */
class ConfirmInviteAsyncTask extends RestAsyncTask<JsonSuccess> {
    private static final String URL_PATH = "confirm-invite";
    private static final String CLASS_TAG = "ConfirmAsyncTask";
    /**
     * Read once when the class loads.
     */
    private static final boolean D = Log.isLoggable(CLASS_TAG, Log.DEBUG);

    /**
     * Creates a {@link RestAsyncTask RestAsyncTask} that confirms an invite.
     * The response is parsed into a {@link JsonSuccess}.
     * The default language will be used in the request.
     *
     * @param inviteId The invite's ID.
     */
    public ConfirmInviteAsyncTask(final String inviteId) {
        // apiKey, deviceId and medioUserId are read only by the debug logging in the full
        // constructor, so passing null here affects nothing but that output.
        this(null, // apiKey
                null, // deviceId
                null, // medioUserId
                inviteId);
    }

    /**
     * Creates a {@link RestAsyncTask RestAsyncTask} that confirms an invite.
     * The response is parsed into a {@link JsonSuccess}.
     * The default language will be used in the request.
     *
     * @param apiKey       The api key. Only logged when debugging.
     * @param deviceId     The device ID. Only logged when debugging.
     * @param medioUserID  The user id from the Spitfire service. Only logged
     *                     when debugging.
     * @param inviteId     The invite's ID.
     */
    public ConfirmInviteAsyncTask(final String apiKey,
                                  final String deviceId,
                                  final String medioUserID,
                                  final String inviteId) {
        this(apiKey, // apiKey
                deviceId,
                medioUserID,
                inviteId,
                null); // language
    }

    /**
     * Creates a {@link RestAsyncTask RestAsyncTask} that confirms an invite.
     * The response is parsed into a {@link JsonSuccess}.
     *
     * @param apiKey       The api key. Only logged when debugging.
     * @param deviceId     The device ID. Only logged when debugging.
     * @param medioUserID  The user id from the Spitfire service. Only logged
     *                     when debugging.
     * @param inviteId     The invite's ID.
     * @param language     The preferred language. If null, the default EventAPI
     *                     language will be used.
     */
    public ConfirmInviteAsyncTask(final String apiKey,
                                  final String deviceId,
                                  final String medioUserID,
                                  final String inviteId,
                                  final String language) {
        // A null language is resolved to the EventAPI language when the task is built, not when it
        // executes.
        final String lang;
        if (language == null) {
            lang = EventAPI.getLanguageString();
        } else {
            lang = language;
        }
        setLanguage(lang);

        if (D) {
            Log.d(CLASS_TAG, "EventAPI is" + ((EventAPI.isConfigured()) ? "" :
                    " not") + " configured");


            // The API key is never logged, only whether it is set. The device ID and user ID are
            // logged in full when debugging.
            Log.d(CLASS_TAG, "API Key: " + (apiKey == null ? "null" : "<set>"));
            Log.d(CLASS_TAG, "Device ID: " + deviceId);
            Log.d(CLASS_TAG, "Medio User ID: " + medioUserID);
        }

        // The URL is built once per task, and an AsyncTask can only execute once, so a new task is
        // needed for each confirmation.
        final SpitfireUrlBuilder urlBuilder = new SpitfireUrlBuilder(URL_PATH);
        urlBuilder.appendQueryParameter("invite_id", inviteId);
        setUrl(urlBuilder.toString());
    }

    @Override
    protected JsonSuccess parseResponse(final JsonParser jp) throws JsonParseException,
            IOException {
        return new SpitfireJsonParser(jp).parseJsonSuccess();
    }
}
