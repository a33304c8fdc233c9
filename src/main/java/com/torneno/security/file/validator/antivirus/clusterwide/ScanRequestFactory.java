/*
 * Builds the PUT request that streams a file to the scan endpoint, reading the timeout from
 * AntivirusConfiguration again on every call.
 */
package com.torneno.security.file.validator.antivirus.clusterwide;

import com.torneno.security.file.validator.antivirus.AntivirusConfiguration;

import java.io.InputStream;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;

public class ScanRequestFactory {

    private final AntivirusConfiguration antivirusConfiguration;

    public ScanRequestFactory(AntivirusConfiguration antivirusConfiguration) {
        this.antivirusConfiguration = antivirusConfiguration;
    }

    /**
     * One configured timeout value serves as the connect, pool-lease and socket-read timeout; this
     * per-request config is used in place of the client's default one, including its socket
     * timeout.
     */
    private RequestConfig generateRequestConfig() {
        int scanTimeout = antivirusConfiguration.getTimeout();
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        requestConfig.setConnectTimeout(scanTimeout);
        requestConfig.setConnectionRequestTimeout(scanTimeout);
        requestConfig.setSocketTimeout(scanTimeout);

        return requestConfig.build();
    }

    public HttpRequestBase createRequest(String scanEndpoint, InputStream is) {
        HttpPut request = new HttpPut(scanEndpoint);
        RequestConfig requestConfig = generateRequestConfig();
        request.setConfig(requestConfig);
        // The entity has an unknown length, so it is sent chunked, and it can be read only once,
        // so the request cannot be replayed.
        request.setEntity(new InputStreamEntity(is));
        return request;
    }
}
