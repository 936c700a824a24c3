/*
 * Stand-in for the Facebook SDK 3 Session: a plain sign-in. Opening a session signs in at once,
 * with no login screen and no token. An activity result that reaches an open session is taken as
 * the user's answer to a renewed sign-in: cancelled closes the session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {
    private SessionState m_state = SessionState.CREATED;
    private StatusCallback m_callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private String m_applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            m_applicationId = applicationId;
            return this;
        }

        public Builder setTokenCachingStrategy(NonCachingTokenCachingStrategy tokenCachingStrategy) {
            return this;
        }

        /**
         * Throws when no application id was set, without falling back to the manifest's meta-data
         * app id as the SDK's Session does when the id is null.
         */
        public Session build() {
            if (m_applicationId == null) {
                throw new FacebookException("no application id");
            }
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback m_callback;

        public OpenRequest(Activity activity) {
        }

        public final OpenRequest setCallback(StatusCallback statusCallback) {
            m_callback = statusCallback;
            return this;
        }
    }

    private Session() {
    }

    public final boolean isOpened() {
        return m_state == SessionState.OPENED;
    }

    public final void openForRead(OpenRequest openRequest) {
        if (m_state != SessionState.CREATED) {
            throw new UnsupportedOperationException("session was opened before: " + m_state);
        }
        m_callback = openRequest == null ? null : openRequest.m_callback;
        setState(SessionState.OPENED, null);
    }

    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (!isOpened()) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("login cancelled"));
        }
        return true;
    }

    public final void close() {
        if (m_state != SessionState.CLOSED && m_state != SessionState.CLOSED_LOGIN_FAILED) {
            setState(SessionState.CLOSED, null);
        }
    }

    private void setState(SessionState state, Exception exception) {
        m_state = state;
        if (m_callback != null) {
            m_callback.call(this, state, exception);
        }
    }
}
