/*
 * Static constants serve any caller without an instance. An instance wraps a Context because
 * dpToPx needs that context's display density. getPNG reads through the class loader and does not
 * use the context.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Texts, colours and pictures of the invite screens. The SDK ships as source without Android
 * resources of its own, so the texts are constants and the pictures are PNG files loaded as Java
 * resources from beside this package.
 */
class Resources {

    /**
     * Tag for the warnings that getPNG logs.
     */
    private static final String CLASS_TAG = Resources.class.getSimpleName();

    static final int TITLE_COLOR = 0xFF33B5E5;

    static final String INVITE_FRIENDS = "Invite Friends";
    static final String BACK = "Back";
    static final String REFRESH = "Refresh";
    static final String YOUR_REWARD = "Your reward";
    static final String INVITE_YOUR_FRIENDS = "Invite your friends";
    static final String YOUR_INVITES = "Your invites";
    static final String NO_INVITES = "You have not invited anyone yet";
    static final String SENDING_INVITES = "Sending invites...";
    static final String LOADING = "Loading...";

    static final String INVITE_BY_FACEBOOK = "Invite by Facebook";
    static final String INVITE_BY_SMS = "Invite by SMS";
    static final String INVITE_BY_EMAIL = "Invite by email";
    static final String INVITE_BY_TWITTER = "Invite by Twitter";
    static final String INVITE_YOUR_FRIEND_BY_EMAIL = "Invite your friend by email";
    static final String INVITE_YOUR_FRIEND_BY_SMS = "Invite your friend by SMS";

    static final String SELECT_CONTACTS = "Select friends";
    static final String NO_CONTACTS = "No contacts found";
    static final String TWITTER_LOGIN = "Sign in to Twitter";
    static final String DIRECT_MESSAGE = "Direct message";
    static final String SEND = "Send";

    static final String CONTINUE = "Continue";
    static final String CANCEL = "Cancel";
    static final String RESEND = "Resend";
    static final String ALREADY_SENT_MESSAGE = "You have already invited this friend. Send the invite again?";
    static final String REMOVE_INVITE = "Remove invite";
    static final String INVITE_SENT = "Invite sent";
    static final String OFFER_GET_ERROR = "Could not get an offer for your friend. Please try again later.";
    static final String OTHER_ERROR = "Something went wrong. Please try again later.";
    static final String REQUEST_CANCELLED = "Request cancelled";
    static final String AUTHENTICATED = "Authenticated";
    static final String DENIED = "Denied";

    private final Context m_context;

    /**
     * In the shown code the context is used only for its display metrics.
     */
    Resources(Context context) {
        m_context = context;
    }

    int dpToPx(int dp) {
        // Rounds to the nearest pixel: 12 dp at density 1.5 gives 18 px, and 1 dp at density 0.75
        // gives 1 px rather than 0.
        return Math.round(dp * m_context.getResources().getDisplayMetrics().density);
    }

    /**
     * Loads the picture name + ".png" shipped beside this class; null when it is missing.
     */
    Bitmap getPNG(String name) {
        // With no leading slash, the name is resolved relative to this class's package, so the PNG
        // must sit in the same package directory.
        InputStream in = Resources.class.getResourceAsStream(name + ".png");
        if (in == null) {
            Log.w(CLASS_TAG, "No picture " + name);
            return null;
        }
        try {
            // decodeStream also returns null when the data cannot be decoded, so callers get null
            // for a corrupt file as well as a missing one.
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed whether decoding returned or threw, and a failure to close is
            // only logged, so an already decoded bitmap is still returned.
            try {
                in.close();
            } catch (IOException e) {
                Log.w(CLASS_TAG, "Closing " + name, e);
            }
        }
    }
}
