/*
 * Unchecked base exception for a rejected file: it records the file's name and, optionally, the
 * archive it came from, and reports the archive name ahead of the filename when one is set.
 */
package com.torneno.security.file.validator.exceptions;

import java.util.Optional;

public class FileValidationException extends RuntimeException {
    private String filename;
    private Optional<String> archiveName = Optional.empty();

    public FileValidationException(String message, String filename) {
        super(message);
        this.filename = filename;
    }

    public FileValidationException(String message, String filename, Exception e) {
        super(message, e);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public String getReportedFilename() {
        return getArchiveName().orElseGet(this::getFilename);
    }

    public Optional<String> getArchiveName() {
        return archiveName;
    }

    /**
     * A null archive name resets to empty, so getReportedFilename falls back to the filename.
     */
    public void setArchiveName(String archiveName) {
        this.archiveName = Optional.ofNullable(archiveName);
    }
}
