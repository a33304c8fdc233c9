/*
 * Parsed ClamAV reply as ClamAvResultParser builds it: the raw text, a status the constructor
 * requires to be non-null, and a signature that the parser fills only for FOUND.
 */
package com.torneno.security.file.validator.antivirus.clamav;

import com.google.common.base.Preconditions;

public class ClamAvResult {
    private String response;
    private ScanStatus status;
    private String signature;

    public ClamAvResult(String response, ScanStatus status) {
        this(response, status, null);
    }

    public ClamAvResult(String response, ScanStatus status, String signature) {
        Preconditions.checkNotNull(status);
        this.response = response;
        this.status = status;
        this.signature = signature;
    }

    public ScanStatus getStatus() {
        return status;
    }

    public String getSignature() {
        return signature;
    }

    public String getResponse() {
        return response;
    }
}
