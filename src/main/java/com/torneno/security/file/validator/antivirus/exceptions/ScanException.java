/*
 * Checked exception for a failed scan or an unparseable scan result.
 */
package com.torneno.security.file.validator.antivirus.exceptions;

public class ScanException extends Exception {
    public ScanException(String message) {
        super(message);
    }
}
