package com.torneno.security.auth.rememberme;

import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

/**
 * Non-database specific API for saving and retrieving remember-me tokens.
 */
public interface AppianPersistentTokenRepository extends PersistentTokenRepository {

  /**
   * Deletes any tokens for the given series identifier.
   */
  void deleteForSeries(String series);
}
