/*
 * Unchecked file-validation failure for an infected file, carrying the filename and the virus
 * signature; it takes no cause.
 */
package com.torneno.security.file.validator.antivirus.exceptions;

import com.torneno.security.file.validator.exceptions.FileValidationException;

public class VirusFoundException extends FileValidationException {
    private String signature;

    public VirusFoundException (String message, String filename, String signature) {
        super(message, filename);
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }
}
