/*
 * Replacement for android.net.http.AndroidHttpClient, which is gone from Android's SDK jar. It
 * hands every call on to Apache httpclient 4.5 with the given user agent.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {
    private final CloseableHttpClient m_client;

    private AndroidHttpClient(String userAgent) {
        m_client = HttpClients.custom().setUserAgent(userAgent).disableRedirectHandling().build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return m_client.execute(request);
    }

    public void close() {
        try {
            m_client.close();
        } catch (IOException e) {
            // Nothing is left to release.
        }
    }
}
