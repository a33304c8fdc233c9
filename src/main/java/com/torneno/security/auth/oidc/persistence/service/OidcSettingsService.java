/*
 * Persistence operations for OIDC settings: creating one and returning its id, single updates,
 * listing, lookups by friendly name, replacing all and deleting all.
 */
package com.torneno.security.auth.oidc.persistence.service;

import com.torneno.security.auth.oidc.SignInPageUpdateAdapter;
import com.torneno.security.auth.oidc.UniquenessValidatorAdapter;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.model.OidcUpdateResults;

import java.util.List;
import java.util.Optional;

public interface OidcSettingsService {

  Long create(OidcSettings newOidcSettings);

  void update(OidcSettings oidcSettings);

  List<OidcSettings> getAllOidcSettings();

  Optional<OidcSettings> getOidcSettingsByFriendlyName(String friendlyName);

  Optional<Long> getOidcSettingsLastUpdatedByFriendlyName(String friendlyName);

  /**
   * Receives the uniqueness validator and the sign-in page clean-up as arguments; the returned
   * OidcUpdateResults reports whether the sign-in page was updated.
   */
  OidcUpdateResults updateAll(
      List<OidcSettings> settingValues,
      UniquenessValidatorAdapter uniquenessValidatorAdapter,
      SignInPageUpdateAdapter signInPageUpdateAdapter
  );

  void deleteAll();
}
