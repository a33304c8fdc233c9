/*
 * Checked exception that ClusterWideAvScanner throws when the scanning service answers 503, which
 * means the service is down rather than the file being bad.
 */
package com.torneno.security.file.validator.antivirus.exceptions;

public class AntiVirusUnavailableException extends Exception {
    public AntiVirusUnavailableException() {
        super();
    }

    public AntiVirusUnavailableException(String message) {
        super(message);
    }

    public AntiVirusUnavailableException(String message, Exception e) {
        super(message, e);
    }

    public AntiVirusUnavailableException(Exception e) {
        super(e);
    }
}
