/*
 * Runs one HTTP request on the calling thread and turns a 200 JSON body into a T through the
 * RestResponseParser given at construction. The String overload builds a GET with an Accept:
 * application/json header and passes it to the request overload. That overload adds the device-id
 * header, then executes the request with a fresh AndroidHttpClient. A bad URL, an IOException or a
 * non-200 status each ends in null rather than an exception.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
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

public class RestWrapper<T> {

    private static final String CLASS_TAG = RestWrapper.class.getSimpleName();

    private RestResponseParser<T> m_parser;

    public RestWrapper(RestResponseParser<T> parser) {
        m_parser = parser;
    }

    T doRestCall(final String url) {
        Log.d(CLASS_TAG, url); 

        T response;
        try {
            HttpGet httpGet = new HttpGet(new URI(url));
            httpGet.addHeader("Accept", "application/json");
            response = this.doRestCall(httpGet);
        } catch (URISyntaxException e) {
            Log.e(CLASS_TAG, e.getMessage());
            response = null;
        }

        return response;
    }

    T doRestCall(final HttpUriRequest request) {
        Log.d(CLASS_TAG, "Making REST call");

        // The device-id header is added only when a device id exists and the caller has not
        // already set that header, so a value set by the caller is kept.
        String deviceId = EventAPI.getDeviceId();
        if (deviceId != null && !request.containsHeader("X-Medio-droid")) {
            request.addHeader("X-Medio-droid", deviceId);
        }

        // A new client is created for each call and closed in finally, on both the return path and
        // the exception path.
        AndroidHttpClient httpclient = AndroidHttpClient.newInstance(Constants.USER_AGENT);
        try {
            // Try to execute the HTTP request
            HttpResponse httpResponse = httpclient.execute(request);
            T response = null;

            // Try to parse the request body
            HttpEntity entity = httpResponse.getEntity();
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only 200 is parsed; any other status, 204 included, returns null after its body, if
            // it has one, is logged.
            if (statusCode == HttpStatus.SC_OK) {
                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jsonParser = jsonFactory.createJsonParser(entity.getContent());
                response = m_parser.parseResponse(jsonParser);
                jsonParser.close();
                Log.d(CLASS_TAG, "Successfully loaded response");
            } else if (entity != null) {
                String error = EntityUtils.toString(entity);
                Log.e(CLASS_TAG, error);
            }

            return response;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(CLASS_TAG, e.getMessage());
        } finally {
            httpclient.close();
        }

        // Reached only after an IOException, which is logged instead of thrown.
        return null;
    }
}
