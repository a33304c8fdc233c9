/*
 * Supplies the settings FileExtensionService reads on every validation: the mode, two
 * whitespace-separated extension lists, the empty-extension rules and the content-check flags.
 */
package com.torneno.security.file.validator.extension;

public interface FileExtensionStore {

    ExtensionBlockingMode getMode();

    String getExtensionBlacklist();
    String getExtensionWhitelist();

    boolean isEmptyExtensionBlockedByBlacklist();
    boolean isEmptyExtensionAllowedByWhitelist();

    boolean isMimeTypeCheckEnabled();

    boolean isCheckZipContentEnabled();
}
