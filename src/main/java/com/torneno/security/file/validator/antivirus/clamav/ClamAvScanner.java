/*
 * Scans one file on disk by streaming it to the ClamAV client, parsing the byte reply and turning
 * its status into a ScanResult or an exception. OK and FOUND return results, and ERROR becomes
 * ScanException. Socket timeouts pass through unchanged, while any other I/O failure is wrapped as
 * AntiVirusUnavailableException, which AntiVirusScanClient maps to separate metrics and messages.
 */
package com.torneno.security.file.validator.antivirus.clamav;

import com.torneno.security.file.validator.antivirus.AntiVirusScanner;
import com.torneno.security.file.validator.antivirus.ScanResult;
import com.torneno.security.file.validator.antivirus.exceptions.AntiVirusUnavailableException;
import com.torneno.security.file.validator.antivirus.exceptions.ScanException;
import com.google.common.base.Preconditions;

import fi.solita.clamav.ClamAVClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClamAvScanner implements AntiVirusScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClamAvScanner.class);

    private final ClamAVClient clamAVClient;
    private final ClamAvResultParser resultParser;

    @Autowired
    public ClamAvScanner(ClamAVClient clamAVClient,
                         ClamAvResultParser resultParser) {
        // Null collaborators are rejected at construction, so scan never needs to check them.
        Preconditions.checkNotNull(clamAVClient);
        Preconditions.checkNotNull(resultParser);

        this.clamAVClient = clamAVClient;
        this.resultParser = resultParser;
    }

    @Override
    public ScanResult scan(Path path) throws IOException, AntiVirusUnavailableException, ScanException {
        LOGGER.debug("Scanning: {}", path);

        // A null or nonexistent path fails with a plain IOException from the else branch, before
        // any connection is made.
        if (path != null && Files.exists(path)) {
            // try-with-resources closes the file stream on every exit, including the exceptions
            // thrown inside the switch.
            try (InputStream is = Files.newInputStream(path)) {
                byte[] reply = clamAVClient.scan(is);
                ClamAvResult clamAvResult = resultParser.parse(reply);
                LOGGER.debug("ClamAV scan result: {}", clamAvResult.getResponse());

                switch (clamAvResult.getStatus()) {
                    case OK:
                        LOGGER.debug("{} is BENIGN", path);
                        return new ScanResult(path.toString(), false);

                    case FOUND:
                        LOGGER.info("{} is MALICIOUS: {}", path, clamAvResult.getSignature());
                        return new ScanResult(path.toString(), true, clamAvResult.getSignature());

                    case ERROR:
                        // Thrown inside the try, so it passes through the ScanException catch
                        // below and is logged there.
                        throw new ScanException(String.format("Error scanning %s: %s", path,
                                                clamAvResult.getResponse()));

                    default:
                        throw new RuntimeException(String.format("Unsupported clamav status: %s",
                                clamAvResult.getStatus().name()));
                }
            } catch (ScanException se) {
                LOGGER.error(se.getMessage(), se);
                throw se;
            } catch (SocketTimeoutException ste) {
                // Caught ahead of the IOException catch and rethrown as is, so the client counts
                // it as a timeout instead of as unavailability.
                throw ste;
            } catch (IOException e) {
                // Any other IOException, whether from opening the file or from the client's
                // socket, is reported as the scanner being unavailable.
                throw new AntiVirusUnavailableException(e);
            }
        } else {
            String msg = "Invalid path: " + path;
            LOGGER.error(msg);
            throw new IOException(msg);
        }
    }
}
