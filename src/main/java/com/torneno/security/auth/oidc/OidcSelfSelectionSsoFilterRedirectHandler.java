/*
 * Decides for each request whether to forward to the IdP self-selection JSP rather than let the
 * redirect continue. The three conditions are checked in order with short-circuiting. A true
 * result means the request was forwarded. A false result means either a condition failed or
 * forwarding threw, and in the second case a 500 error has already been sent.
 */
package com.torneno.security.auth.oidc;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.sso.redirecter.SsoFilterRedirectHandler;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SsoFilterRedirectHandler that handles the forwarding to IdP self selection page.
 *
 * Forwards to the self selection page and returns true when the feature toggle is enabled,
 * the self selection page should be used and no OIDC settings are present for the requested
 * auth provider.
 */

public class OidcSelfSelectionSsoFilterRedirectHandler implements SsoFilterRedirectHandler {

  private static final Logger LOG = LoggerFactory.getLogger(OidcSelfSelectionSsoFilterRedirectHandler.class);
  /**
   * Path of the JSP, resolved by the request dispatcher inside the current servlet context.
   */
  private static final String IDP_SELECTION_JSP_PAGE = "/saml/idp_selection.jsp";

  private final OidcSSOsManager oidcSSOsManager;
  private final OidcFriendlyNameCheck oidcFriendlyNameCheck;
  private final FeatureToggleClient featureToggleClient;

  public OidcSelfSelectionSsoFilterRedirectHandler(
      OidcSSOsManager oidcSSOsManager,
      OidcFriendlyNameCheck oidcFriendlyNameCheck,
      FeatureToggleClient featureToggleClient
  ) {
    // A null manager fails here with a NullPointerException rather than later inside redirect.
    this.oidcSSOsManager = Preconditions.checkNotNull(oidcSSOsManager);
    this.oidcFriendlyNameCheck = oidcFriendlyNameCheck;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public boolean redirect(HttpServletRequest request, HttpServletResponse response, Optional<String> authID)
      throws IOException {

    // Because && short-circuits, the manager is asked only when the toggle is on, and the auth
    // provider is read from the query only when self-selection is in use.
    boolean shouldRedirect = featureToggleClient.isFeatureEnabled("ae.iam.unified-sso-admin-console") &&
            oidcSSOsManager.shouldUseSelfSelectionPage() &&
            !oidcFriendlyNameCheck.isOidcSettingsPresent(AuthProviderFromQueryUtils.getAuthProvider(request));

    if (shouldRedirect) {
      return handleRedirection(request, response);
    }

    LOG.debug("Conditions not met for redirecting to self-selection page.");
    // Always false at this point.
    return shouldRedirect;
  }

  private boolean handleRedirection(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      LOG.debug("Redirecting to IdP self-selection page");
      // A forward onto a response that is already committed throws IllegalStateException, and that
      // exception is handled by the catch below.
      request.getRequestDispatcher(IDP_SELECTION_JSP_PAGE).forward(request, response);
      return true;
    } catch (Exception e) {
      LOG.error("Error redirecting to IdP Self Selection Page", e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return false;
    }
  }
}
