package com.torneno.security.auth.rememberme;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An empty Optional means no auth provider was remembered for this request.
 */
public interface SsoRememberAuthProvider {
  /**
   * <p>
   * Retrieves the auth provider saved by the remember-me feature
   * </p>
   *
   * @return {@link Optional} containing the remembered auth provider
   */
  Optional<String> retrieveSavedAuthProvider(HttpServletRequest request, HttpServletResponse response);

}
