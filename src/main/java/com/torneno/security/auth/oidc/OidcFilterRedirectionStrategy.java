package com.torneno.security.auth.oidc;

import com.torneno.security.auth.sso.redirecter.SsoFilterRedirectHandler;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles redirections needed from the OidcFilter. This includes redirecting
 * to the Oidc provider or to the sign-in page for provider self-selection.
 */
public class OidcFilterRedirectionStrategy {

  private final List<SsoFilterRedirectHandler> ssoFilterRedirectHandlers;

  public OidcFilterRedirectionStrategy(List<SsoFilterRedirectHandler> ssoFilterRedirectHandlers) {
    this.ssoFilterRedirectHandlers = ssoFilterRedirectHandlers;
  }

  public void redirect(
      final HttpServletRequest req,
      final HttpServletResponse res,
      final Optional<String> ctx
  ) throws IOException {
    // Handlers are tried in list order, which the @Order values give as self-selection first and
    // then the provider redirect. The first one that returns true ends the loop.
    for (SsoFilterRedirectHandler handler : ssoFilterRedirectHandlers) {
      if (handler.redirect(req, res, ctx)) {
        return;
      }
    }
    // Reached when no handler acts, including with an empty list.
    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  }
}
