package com.soldanor.client.android.eventsdk.invite;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.globals.Constants;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * A Runnable which can make REST calls. No interesting processing or other non-REST work should occur in this Runnable
 * such that it can be run in the foreground or background, subject to consumers's discretion.
 */
public abstract class RestRunnable<T> implements Runnable {
    private static final String CLASS_TAG = "RestRunnable";

    /**
     * Read once when the class loads, so a change to the log level takes effect only in a new
     * process.
     */
    private static final boolean DEBUG = Log.isLoggable(CLASS_TAG, Log.DEBUG);

    static String SERVICE_BASE_URL = "https://api.example/s/v1";

    private boolean m_success = false;
    private T m_response = null;
    private String m_language;

    protected String m_url;

    @Override
    public void run() {
        if (DEBUG) {
            Log.d(CLASS_TAG, "Making REST call to " + m_url);
        }

        // A new client for each call; it is closed in the finally block on every path.
        AndroidHttpClient httpclient = AndroidHttpClient.newInstance(Constants.USER_AGENT);
        try {
            URI uri = new URI(m_url);
            HttpUriRequest request = createRequest(uri);
            String deviceId = EventAPI.getDeviceId();
            // The default createRequest already sets this header. The check stops a duplicate and
            // keeps one an override has set.
            if (deviceId != null && !request.containsHeader("X-Medio-droid")) {
                request.addHeader("X-Medio-droid", deviceId);
            }

            // Try to execute the HTTP request
            HttpResponse httpResponse = httpclient.execute(request);
            m_response = null;

            // Try to parse the request body
            HttpEntity entity = httpResponse.getEntity();
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // A 200 with no body and a 204 both call parseResponse(null), so subclasses must
            // accept a null parser.
            if (statusCode == HttpStatus.SC_OK) {
                if (entity != null) {
                    JsonFactory f = new JsonFactory();
                    JsonParser jp = f.createJsonParser(entity.getContent());
                    m_response = parseResponse(jp);
                    jp.close();
                }
                else {
                    m_response = parseResponse(null);
                }
                m_success = true;
                if (DEBUG) {
                    Log.d(CLASS_TAG, "Successfully loaded response");
                }
            }
            else if (statusCode == HttpStatus.SC_NO_CONTENT) {
                m_response = parseResponse(null);
                m_success = true;
                if (DEBUG) {
                    Log.d(CLASS_TAG, "Successful no content");
                }
            }
            else {
                // For any other status the body is logged, m_response stays null and m_success is
                // false.
                if (entity != null) {
                    String error = EntityUtils.toString(entity);
                    Log.e(CLASS_TAG, error);
                }
                Log.e(CLASS_TAG, "HTTP status: " + statusCode);
                m_success = false;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(CLASS_TAG, e.getMessage());
        }
        catch (URISyntaxException e) {
            Log.e(CLASS_TAG, e.getMessage());
        }
        finally {
            httpclient.close();
        }
    }

    /**
     * Creates the http request to be made in {@code run()}. This method can be overridden in cases
     * where the request is more complex than a basic GET or in cases where request headers need to be added.
     * 
     * @param uri the {@code URI} to be used in the request
     * @throws IOException 
     */
    protected HttpUriRequest createRequest(URI uri) throws IOException {
        HttpGet get = new HttpGet(uri);

        // Accept-Language is sent only when setLanguage supplied a value.
        if (m_language != null) {
            get.addHeader("Accept-Language", m_language);
        }
        get.addHeader("Accept", "application/json");
        String deviceId = EventAPI.getDeviceId();
        if (deviceId != null && !get.containsHeader("X-Medio-droid")) {
            get.addHeader("X-Medio-droid", deviceId);
        }

        return get;
    }

    /**
     * jp is null when the response had no body.
     */
    protected abstract T parseResponse(JsonParser jp) throws JsonParseException, IOException;

    /**
     * True only after a 200 or 204 response.
     */
    protected boolean getSuccess() {
        return m_success;
    }

    public T getResponse() {
        return m_response;
    }

    public void setUrl(String url) {
        this.m_url = url;
    }

    public String getUrl() {
        return m_url;
    }

    public void setLanguage(String language) {
        m_language = language;
    }

}
