package com.torneno.security.auth.oidc;

/**
 * Friendly names identify settings entries. OidcSettingsService.getOidcSettingsByFriendlyName
 * fetches the matching entry.
 */
public interface OidcFriendlyNameCheck {
    /**
     * Checks if the oidc setting with passed-in friendly name exists or not
     *
     * @param friendlyName: string that could potentially be a friendly name for oidcConfigBean
     * @return boolean: true if there is already a oidcConfigBean with the same friendly name, false otherwise.
     */
    boolean isOidcSettingsPresent(String friendlyName);
}
