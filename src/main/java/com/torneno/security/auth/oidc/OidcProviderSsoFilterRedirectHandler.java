/*
 * Sends the browser to the provider URI through the injected redirect strategy when one is given,
 * and declines otherwise.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.sso.redirecter.SsoFilterRedirectHandler;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.RedirectStrategy;

public class OidcProviderSsoFilterRedirectHandler implements SsoFilterRedirectHandler {

  private static final Logger LOG = LoggerFactory.getLogger(OidcProviderSsoFilterRedirectHandler.class);

  private final RedirectStrategy appianRedirectStrategy;

  public OidcProviderSsoFilterRedirectHandler(RedirectStrategy appianRedirectStrategy) {
    this.appianRedirectStrategy = appianRedirectStrategy;
  }

  @Override
  public boolean redirect(HttpServletRequest request, HttpServletResponse response, Optional<String> uri) throws IOException {
    // Returning false on an empty URI lets OidcFilterRedirectionStrategy move on to the next
    // handler. With no later handler, the strategy answers with a 500 error.
    if (uri.isEmpty()) {
      LOG.debug("Uri was empty. Ignoring Oidc Provider redirection.");
      return false;
    }

    LOG.debug("Redirecting to {}.", uri.get());
    appianRedirectStrategy.sendRedirect(request, response, uri.get());
    // Returning true after the redirect is sent stops the strategy from trying further handlers.
    return true;
  }

}
