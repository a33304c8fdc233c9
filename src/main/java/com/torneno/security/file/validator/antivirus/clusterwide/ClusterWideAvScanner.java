/*
 * Checks a file for viruses by streaming its contents to a remote scanning service over HTTP and
 * turning the reply into a ScanResult. scan checks the path, requestScan opens the file and sends
 * a PUT built by ScanRequestFactory through the shared pooled client, and processResponse maps the
 * status code to a result or an exception, passing 200 bodies to processValidScanResponse. The
 * response is closed once processing ends, whether it returned or threw.
 */
package com.torneno.security.file.validator.antivirus.clusterwide;

import static org.apache.http.HttpStatus.SC_BAD_REQUEST;
import static org.apache.http.HttpStatus.SC_INTERNAL_SERVER_ERROR;
import static org.apache.http.HttpStatus.SC_OK;
import static org.apache.http.HttpStatus.SC_SERVICE_UNAVAILABLE;

import com.torneno.security.file.validator.antivirus.AntiVirusScanner;
import com.torneno.security.file.validator.antivirus.ScanResult;
import com.torneno.security.file.validator.antivirus.exceptions.AntiVirusUnavailableException;
import com.torneno.security.file.validator.antivirus.exceptions.ScanException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterWideAvScanner implements AntiVirusScanner {
    private static final Logger LOG = LoggerFactory.getLogger(ClusterWideAvScanner.class);

    private static final String SCAN_ENDPOINT_TEMPLATE = "http://%s:%d/api/v2/scan";
    public static final String DEFAULT_VIRUS_IDENTIFIER = "UNKNOWN_VIRUS";

    private final ClusterWideAvHttpClient httpClient;
    private final String scanEndpoint;
    private final ScanRequestFactory scanRequestFactory;

    public ClusterWideAvScanner(ScanRequestFactory scanRequestFactory, ClusterWideAvHttpClient httpClient,
            String hostname, int port) {
        this.httpClient = httpClient;
        this.scanEndpoint = String.format(SCAN_ENDPOINT_TEMPLATE, hostname, port);
        this.scanRequestFactory = scanRequestFactory;
    }

    @Override
    public ScanResult scan(Path path) throws IOException, AntiVirusUnavailableException, ScanException {
        // Rejects a null or nonexistent path up front with an IOException rather than a
        // ScanException, so no request is sent.
        if (path == null || !Files.exists(path)) {
            String msg = "Invalid path: " + path;
            LOG.error(msg);
            throw new IOException("Invalid path: " + path);
        }

        // Closing the response at the end of this try releases its pooled connection back to the
        // client after processValidScanResponse has read the body.
        try (CloseableHttpResponse response = requestScan(path)){
            return processResponse(path.toString(), response);
        }
    }

    private CloseableHttpResponse requestScan(Path path) throws IOException {
        LOG.debug("Scanning {}", path);
        // The input stream closes when requestScan returns; this works because execute returns
        // only after the request with its streamed file body has been sent and the response head
        // received.
        try (InputStream is = Files.newInputStream(path)) {
            LOG.debug("Requesting scan from {}", scanEndpoint);
            return this.httpClient.execute(scanRequestFactory.createRequest(scanEndpoint, is));
        }
    }

    private ScanResult processResponse(String path, HttpResponse response)
            throws IOException, AntiVirusUnavailableException, ScanException {
        int httpStatusCode = response.getStatusLine().getStatusCode();
        LOG.debug("Response Code {}", httpStatusCode);
        // 400 and 500 become ScanException and 503 becomes the checked
        // AntiVirusUnavailableException, so callers can tell a failed scan from an unavailable
        // service.
        switch (httpStatusCode) {
            case SC_OK:
                return processValidScanResponse(path, response);
            case SC_BAD_REQUEST:
            case SC_INTERNAL_SERVER_ERROR:
                throw new ScanException(String.format("Error scanning %s: %s", path, httpStatusCode));
            case SC_SERVICE_UNAVAILABLE:
                throw new AntiVirusUnavailableException(
                        String.format("Cluster-wide antivirus scanner service is unavailable: %s", httpStatusCode));
            // Any other status, such as 404 or 401, escapes as an unchecked RuntimeException
            // instead of one of the declared exceptions.
            default:
                throw new RuntimeException(
                        String.format("Unsupported cluster-wide antivirus scanner status: %s", httpStatusCode));
        }
    }

    private ScanResult processValidScanResponse(String path, HttpResponse response) throws IOException, ScanException {
        String json = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        ClusterWideAvResult result;
        // Parse errors of any kind are logged with the raw body and rethrown as a ScanException
        // whose message leaves the body out.
        try {
            result = ClusterWideAvResult.fromJson(json);
        } catch (Exception e) {
            LOG.error(String.format("Failed to parse cluster-wide antivirus scan result for file at path %s: %s",
                    path, json), e);
            throw new ScanException(String.format("Failed to parse antivirus scan result for file at path %s. " +
                    "See logs for more details.", path));
        }

        if (result.containsVirus()) {
            String virusIdentifier = result.getVirusIdentifier();
            // A positive verdict with no identifier still counts as infected, reported under
            // DEFAULT_VIRUS_IDENTIFIER.
            if (virusIdentifier == null) {
                LOG.error(String.format("Virus was found for file at path %s, but no virus identifier was provided in " +
                        "the response: %s", path, json));
                virusIdentifier = DEFAULT_VIRUS_IDENTIFIER;
            }
            return new ScanResult(path, true, virusIdentifier);
        }
        return new ScanResult(path, false);
    }

}
