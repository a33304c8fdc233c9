/*
 * Wraps an Apache HttpClient that has a pooled connection manager and a default socket timeout,
 * and exposes only request execution. Callers get one through builder(), can override the timeout
 * and pool limits, then call build(), which puts the pool and default request config into the
 * client. The scanner uses one instance for every scan, so the pool limits cap how many scans can
 * run at once against the service.
 */
package com.torneno.security.file.validator.antivirus.clusterwide;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ClusterWideAvHttpClient {

    private final CloseableHttpClient httpClient;

    public ClusterWideAvHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Passes the request straight to the wrapped client; the caller owns the returned response and
     * must close it so its pooled connection is released.
     */
    public CloseableHttpResponse execute(HttpRequestBase httpUriRequest) throws IOException {
        return httpClient.execute(httpUriRequest);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Defaults are 90000 ms (90 s) of socket inactivity before a read fails, and 200 pooled
         * connections in total and per route.
         */
        private int socketTimeoutMs = 90000;
        private int maxConnections = 200;
        /**
         * With a single scan endpoint all connections share one route, so the lower of the two
         * limits is the one that applies.
         */
        private int maxConnectionsPerRoute = 200;

        public Builder setSocketTimeoutMs(int socketTimeoutMs) {
            this.socketTimeoutMs = socketTimeoutMs;
            return this;
        }

        public Builder setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
            this.maxConnectionsPerRoute = maxConnectionsPerRoute;
            return this;
        }

        public ClusterWideAvHttpClient build() {
            RequestConfig.Builder config = RequestConfig.custom()
                    .setSocketTimeout(socketTimeoutMs);

            PoolingHttpClientConnectionManager connectionManager = getConnectionManager();

            CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .setDefaultRequestConfig(config.build())
                    .setConnectionManager(connectionManager)
                    .build();

            return new ClusterWideAvHttpClient(httpClient);
        }

        private PoolingHttpClientConnectionManager getConnectionManager() {
            PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
            connManager.setMaxTotal(maxConnections);
            connManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
            return connManager;
        }
    }
}
