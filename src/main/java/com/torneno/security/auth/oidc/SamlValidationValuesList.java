package com.torneno.security.auth.oidc;

import java.util.List;

/**
 * Values currently in use by saml settings, used for validation.
 */

public interface SamlValidationValuesList {
    /**
     * Gets all description values currently in use
     *
     * @return a list of description values currently in use
     */
    List<String> getDescriptionList();
    
    /**
     * Gets all friendly name values currently in use
     *
     * @return a list of friendly name values currently in use
     */
    List<String> getFriendlyNameList();
}
