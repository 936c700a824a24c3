package com.soldanor.client.android.eventsdk.invite;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * An {@link AsyncTask} that makes one REST call in the background and hands the parsed answer, or
 * null when the call failed, to {@code onPostExecute}. The call itself is RestRunnable's: this
 * task only forwards its request and parsing to the subclass.
 */
abstract class RestAsyncTask<T> extends AsyncTask<Void, Void, T> {

    private final Call m_call = new Call();

    public void setUrl(String url) {
        m_call.setUrl(url);
    }

    public void setLanguage(String language) {
        m_call.setLanguage(language);
    }

    /**
     * Creates the request; by default RestRunnable's GET. Override for a POST or other headers.
     */
    protected HttpUriRequest createRequest(URI uri) throws IOException {
        return m_call.defaultRequest(uri);
    }

    /**
     * jp is null when the answer had no body.
     */
    protected abstract T parseResponse(JsonParser jp) throws JsonParseException, IOException;

    @Override
    protected T doInBackground(Void... params) {
        m_call.run();
        return m_call.getResponse();
    }

    private class Call extends RestRunnable<T> {
        @Override
        protected HttpUriRequest createRequest(URI uri) throws IOException {
            return RestAsyncTask.this.createRequest(uri);
        }

        HttpUriRequest defaultRequest(URI uri) throws IOException {
            return super.createRequest(uri);
        }

        @Override
        protected T parseResponse(JsonParser jp) throws JsonParseException, IOException {
            return RestAsyncTask.this.parseResponse(jp);
        }
    }
}
