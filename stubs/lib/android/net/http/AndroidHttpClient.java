/*
 * Replacement for android.net.http.AndroidHttpClient, which is gone from Android's SDK jar. It
 * hands every call on to Apache httpclient 4.5 with the given user agent, plain http only: Android's
 * jar holds older org.apache.http.conn.ssl classes that httpclient 4.5's TLS factory can't load beside.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class AndroidHttpClient {
    private final CloseableHttpClient m_client;

    private AndroidHttpClient(String userAgent) {
        m_client = HttpClients.custom().setUserAgent(userAgent).disableRedirectHandling()
                .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .build();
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
