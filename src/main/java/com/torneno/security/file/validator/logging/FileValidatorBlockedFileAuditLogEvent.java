/*
 * Holds the user, filename, reason, details and hash of a blocked file, all in final fields set
 * once by the constructor. An instance is passed as the log4j message and read by
 * BlockedFileCsvAuditLayout through these getters.
 */
package com.torneno.security.file.validator.logging;

/**
 * Log event for files that are blocked
 */
public class FileValidatorBlockedFileAuditLogEvent {
    private final String username;
    private final String filename;
    private final Reason reason;
    private final String details;
    private final String hash;

    public FileValidatorBlockedFileAuditLogEvent(String username, String filename, Reason reason, String details, String hash) {
        this.username = username;
        this.filename = filename;
        this.reason = reason;
        this.details = details;
        this.hash = hash;
    }

    public String getUsername() {
        return username;
    }

    public String getFilename() {
        return filename;
    }

    public Reason getReason() {
        return reason;
    }

    public String getDetails() {
        return details;
    }
    
    public String getHash() {
        return hash;
    }
    
    /**
     * Each constant carries the text written to the CSV Reason column. For example, EXTENSION is
     * logged as "File Extension".
     */
    public enum Reason {
        VIRUS("Virus Detected"),
        EXTENSION("File Extension"),
        FILE_TYPE("File Type");
        
        private String displayString;
        
        Reason(String displayString) {
            this.displayString = displayString;
        }

        public String getDisplayString() {
            return displayString;
        }
    }
}
