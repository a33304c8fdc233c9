/*
 * Exception for a file rejected because of its extension, passing the message and filename to
 * FileValidationException and keeping the extension and blocking mode for callers to read.
 */
package com.torneno.security.file.validator.extension.exceptions;

import com.torneno.security.file.validator.exceptions.FileValidationException;
import com.torneno.security.file.validator.extension.ExtensionBlockingMode;
import com.google.common.base.Strings;

public class BlockedExtensionException extends FileValidationException {
    
    private ExtensionBlockingMode mode;
    private String extension;
    
    public BlockedExtensionException(String message, String filename, String extension, ExtensionBlockingMode mode) {
        super(message, filename);
        // A null extension is stored as "", so getExtension never returns null; the mode is kept
        // exactly as given.
        this.extension = Strings.nullToEmpty(extension);
        this.mode = mode;
    }

    public ExtensionBlockingMode getBlockingMode() {
        return mode;
    }

    public String getExtension() {
        return extension;
    }
}
