/*
 * Unchecked file-validation failure carrying the affected filename and cause, for an antivirus
 * host that cannot be reached.
 */
package com.torneno.security.file.validator.antivirus.exceptions;

import com.torneno.security.file.validator.exceptions.FileValidationException;

public class AntiVirusHostUnreachableException extends FileValidationException {
    public AntiVirusHostUnreachableException(String message, String filename, Exception cause) {
        super(message, filename, cause);
    }
}
