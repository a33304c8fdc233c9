/*
 * Classifies a raw ClamAV reply as OK, as FOUND with its signature, or as ERROR for anything else,
 * by matching the whole reply against two anchored patterns.
 */
package com.torneno.security.file.validator.antivirus.clamav;

import com.torneno.security.file.validator.antivirus.exceptions.ScanException;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class ClamAvResultParser {

    private static final Pattern BENIGN_PATH_RESPONSE_PATTERN = Pattern.compile("^.+:\\sOK$");
    /**
     * The signature may not contain whitespace: "stream: Eicar-Sig FOUND" yields "Eicar-Sig", but
     * a signature containing a space falls through to ERROR.
     */
    private static final Pattern MALICIOUS_PATH_RESPONSE_PATTERN =
            Pattern.compile("^.+:\\s(?<signature>[^\\s]+)\\sFOUND$");

    public ClamAvResult parse(byte[] response) throws ScanException {
        // NUL characters are stripped because matches() needs the whole string to fit a pattern,
        // so a trailing NUL would turn every reply into ERROR.
        return parse(new String(response, StandardCharsets.US_ASCII).replace("\0", ""));
    }

    public ClamAvResult parse(String response) throws ScanException {
        ScanStatus status = parseStatus(response);
        switch (status) {
            case OK:
            case ERROR:
                return new ClamAvResult(response, status);
            case FOUND:
                return new ClamAvResult(response, status, parseSignature(response));
            default:
                throw new ScanException(String.format("Unsupported status: %s parsed from response: %s", status.name(),
                                                      response));
        }
    }

    private ScanStatus parseStatus(String response) {
        if (BENIGN_PATH_RESPONSE_PATTERN.matcher(response).matches()) {
            return ScanStatus.OK;
        } else if (MALICIOUS_PATH_RESPONSE_PATTERN.matcher(response).matches()) {
            return ScanStatus.FOUND;
        }
        // A reply that fits neither pattern, including an empty one or one with a trailing
        // newline, becomes ERROR rather than an exception.
        return ScanStatus.ERROR;
    }

    private static String parseSignature(String response) {
        // Re-matches to pull out the named group; parse calls this only after parseStatus has
        // matched the same pattern.
        Matcher matcher = MALICIOUS_PATH_RESPONSE_PATTERN.matcher(response);
        if (matcher.matches()) {
            return matcher.group("signature");
        }
        throw new RuntimeException("Invalid malicious response: " + response);
    }
}
