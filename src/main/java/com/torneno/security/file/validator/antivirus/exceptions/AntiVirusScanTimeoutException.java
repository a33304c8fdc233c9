/*
 * Unchecked file-validation failure carrying the affected filename and cause, for an antivirus
 * scan that ran out of time.
 */
package com.torneno.security.file.validator.antivirus.exceptions;

import com.torneno.security.file.validator.exceptions.FileValidationException;

public class AntiVirusScanTimeoutException extends FileValidationException {
    public AntiVirusScanTimeoutException(String message, String filename, Exception cause) {
        super(message, filename, cause);
    }
}
