/*
 * Exception for a file whose detected type does not match its extension. It keeps the extension,
 * the actual type and the acceptable extensions so that getFileTypeMismatchLogMessage can build
 * one readable log sentence from them.
 */
package com.torneno.security.file.validator.extension.exceptions;

import com.torneno.security.file.validator.exceptions.FileValidationException;

import java.util.List;

public class MimeTypeMismatchException extends FileValidationException {
    
    private String extension;
    private String actualFileType;
    private List<String> expectedExtensions;

    public MimeTypeMismatchException(String message, String filename, String extension, String actualFileType,
            List<String> expectedExtensions) {
        super(message, filename);
        this.extension = extension;
        this.actualFileType = actualFileType;
        this.expectedExtensions = expectedExtensions;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Joins the expected extensions with ", ", or writes "none" for an empty list. For example,
     * [png, jpg] ends the sentence with "expected: png, jpg".
     */
    public String getFileTypeMismatchLogMessage() {
        String expectedExtensionsString;
        if (expectedExtensions.size() > 0) {
            expectedExtensionsString = String.join(", ", expectedExtensions);
        } else {
            expectedExtensionsString = "none";
        }

        return String.format("File extension was %s, but the file's type was %s. One of the following extensions was expected: %s",
            extension, actualFileType, expectedExtensionsString);
    }
}
