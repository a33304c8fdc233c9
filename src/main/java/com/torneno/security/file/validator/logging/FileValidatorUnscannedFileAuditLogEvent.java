/*
 * Holds the user, filename, error type and hash of a file that could not be scanned. An instance
 * is the log4j message that UnscannedFileCsvAuditLayout reads to build its CSV row, using the
 * ErrorType display text as the reason.
 */
package com.torneno.security.file.validator.logging;

/**
 * Log event for files that could not be scanned
 */
public class FileValidatorUnscannedFileAuditLogEvent {
    private final String username;

    private final String filename;
    
    private ErrorType errorType;
    
    /**
     * Hash of the file, written as the last CSV column.
     */
    private final String hash;

    public FileValidatorUnscannedFileAuditLogEvent(String username, String filename, ErrorType errorType,
            String hash) {
        this.username = username;
        this.filename = filename;
        this.errorType = errorType;
        this.hash = hash;
    }

    public String getUsername() {
        return username;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getFilename() {
        return filename;
    }
    
    public String getHash() {
        return hash;
    }
    
    /**
     * Cause of a failed scan, shown in the audit CSV by its display string. For example, SIZE
     * appears as "File too large".
     */
    public enum ErrorType {
        TIMEOUT("Timeout"),
        UNREACHABLE("Scanner unreachable"),
        SIZE("File too large"),
        OTHER("Other");
        
        private String displayString;

        ErrorType(String displayString) {
            this.displayString = displayString;
        }

        public String getDisplayString() {
            return displayString;
        }
    }
}
