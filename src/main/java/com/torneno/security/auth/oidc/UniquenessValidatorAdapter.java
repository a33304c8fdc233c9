package com.torneno.security.auth.oidc;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;

import java.util.List;

/**
 * Separates the uniqueness validation of oidc settings from update operations.
 */
public interface UniquenessValidatorAdapter {

    /**
     * Receives the whole list, so uniqueness is checked across all the settings passed in.
     */
    void validate(List<OidcSettings> settings);

}
