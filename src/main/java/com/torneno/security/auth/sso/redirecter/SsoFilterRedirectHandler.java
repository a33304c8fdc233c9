package com.torneno.security.auth.sso.redirecter;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A true result means the redirect has already been sent on the response, so the caller should not
 * write to it again.
 */
public interface SsoFilterRedirectHandler {
  /**
   * Determines whether or not we should handle redirecting a user. If we should then we handle that redirect.
   *
   * @param request Requested servlet information.
   * @param response Response
   * @param authProvider Auth provider to use, if any.
   * @return true if we handled the redirect, false otherwise.
   * @throws IOException Thrown if sending redirect fails.
   */
  boolean redirect(HttpServletRequest request, HttpServletResponse response, Optional<String> authProvider) throws IOException;
}
