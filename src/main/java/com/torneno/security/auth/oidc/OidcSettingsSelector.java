package com.torneno.security.auth.oidc;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;

import java.util.List;
import java.util.Optional;

/**
 * Helps select which OidcSettings entity to use for a user when this is not known.
 */
public interface OidcSettingsSelector {
    /**
     * An empty result means no entry was chosen. IllegalStateException is declared as a possible
     * failure.
     */
    Optional<OidcSettings> selectSettingsForUser(List<OidcSettings> settings, String userName) throws IllegalStateException;
}
