/*
 * Adapts the OIDC uniqueness check to the adapter interface by handing the whole settings list to
 * the validator service.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.sso.validation.oidc.service.OidcUniquenessValidatorService;

import java.util.List;

public class UniquenessValidatorAdapterImpl implements UniquenessValidatorAdapter {

  private final OidcUniquenessValidatorService validatorService;

  public UniquenessValidatorAdapterImpl(OidcUniquenessValidatorService validatorService) {
    this.validatorService = validatorService;
  }

  @Override
  public void validate(List<OidcSettings> oidcSettingsList) {
    // The list goes through unchanged, and any failure comes from the service itself.
    validatorService.validate(oidcSettingsList);
  }
}
