package com.soldanor.client.android.eventsdk;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.soldanor.util.encoding.Base64Encoder;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Posts the SDK's requests through {@link AndroidHttpClient}, with the SDK's name and version as
 * the user agent.
 */
final class HttpRequestHelper {

    private static final boolean debugLogging = Log.isLoggable("HttpRequestHelper", Log.DEBUG);

    private String sdkNameVersion;

    final void setSdkNameVersion(String sdkNameVersion) {
        this.sdkNameVersion = sdkNameVersion;
    }

    /**
     * Posts the body with the headers; with a user, the user and password go as basic
     * authentication. The entity gives the Content-Length.
     *
     * @return the response, its body read, or null when the request failed
     */
    final HttpResponse post(String url, String user, String password, Map<String, String> headers, byte[] body) {
        AndroidHttpClient client = AndroidHttpClient.newInstance(sdkNameVersion);
        try {
            HttpPost post = new HttpPost(url);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (!"Content-Length".equalsIgnoreCase(header.getKey())) {
                    post.setHeader(header.getKey(), header.getValue());
                }
            }
            if (user != null) {
                String credentials = user + ":" + (password == null ? "" : password);
                post.setHeader("Authorization", "Basic " + Base64Encoder.encodeToString(credentials.getBytes("UTF-8"), 2));
            }
            post.setEntity(new ByteArrayEntity(body));
            HttpResponse response = client.execute(post);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } catch (IOException e) {
            if (debugLogging) {
                Log.d("HttpRequestHelper", "post to " + url + " failed: " + e);
            }
            return null;
        } finally {
            client.close();
        }
    }
}
