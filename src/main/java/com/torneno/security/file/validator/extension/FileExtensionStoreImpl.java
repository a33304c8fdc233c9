/*
 * Each getter reads one key of conf.filevalidation and returns a default when it is unset:
 * blacklist mode, empty lists, empty extensions neither blocked by the blacklist nor refused by
 * the whitelist, and MIME and archive checks on.
 */
package com.torneno.security.file.validator.extension;

import com.torneno.common.config.AbstractConfiguration;

import java.util.Locale;

/**
 * The extension policy of file validation, read from the settings namespace {@code conf.filevalidation}.
 */
public class FileExtensionStoreImpl extends AbstractConfiguration implements FileExtensionStore {

    public static final String NAMESPACE = "conf.filevalidation";

    public FileExtensionStoreImpl() {
        super(NAMESPACE, true);
    }

    @Override
    public ExtensionBlockingMode getMode() {
        // Case is ignored, so "whitelist" becomes WHITELIST; a value naming no mode makes valueOf
        // throw IllegalArgumentException.
        return ExtensionBlockingMode.valueOf(
                getString("extension.mode", ExtensionBlockingMode.BLACKLIST.name()).toUpperCase(Locale.ROOT));
    }

    @Override
    public String getExtensionBlacklist() {
        return getString("extension.blacklist", "");
    }

    @Override
    public String getExtensionWhitelist() {
        return getString("extension.whitelist", "");
    }

    @Override
    public boolean isEmptyExtensionBlockedByBlacklist() {
        return getBoolean("extension.empty.blocked-by-blacklist", false);
    }

    @Override
    public boolean isEmptyExtensionAllowedByWhitelist() {
        return getBoolean("extension.empty.allowed-by-whitelist", true);
    }

    @Override
    public boolean isMimeTypeCheckEnabled() {
        return getBoolean("mimetype.check.enabled", true);
    }

    @Override
    public boolean isCheckZipContentEnabled() {
        return getBoolean("archive.check.enabled", true);
    }
}
