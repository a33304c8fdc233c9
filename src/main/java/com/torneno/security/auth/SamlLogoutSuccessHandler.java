/*
 * Chooses how to finish a logout. With an authenticated user, each LogoutSuccessHandlerDelegate
 * bean in the application context is asked in turn, and the first that returns true ends the
 * handling. Otherwise, when SAML is enabled, a single logout request goes to the identity provider
 * for a user who signed in through SAML, with an IdP logout URL configured and membership in any
 * configured group; everyone else gets nonSamlLogout. With SAML disabled, the inherited
 * SimpleUrlLogoutSuccessHandler redirect is used.
 */
package com.torneno.security.auth;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.LogoutSuccessHandlerDelegate;
import com.torneno.security.auth.saml.AppianLogoutRedirecter;
import com.torneno.security.auth.saml.IdentityProviderManager;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.security.auth.AppianUserDetails;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

/**
 * On logout, lets a {@link LogoutSuccessHandlerDelegate} bean (OIDC) end the session at its provider
 * when it applies, else sends a SAML single logout request to the identity provider when it applies.
 * Otherwise it redirects to the logout page or the default target.
 */
public class SamlLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {

  private SamlConfiguration samlConfiguration;
  private IdentityProviderManager identityProviderManager;
  private GroupServiceHelper groupServiceHelper;
  private AppianLogoutRedirecter appianLogoutRedirecter;

  public SamlLogoutSuccessHandler(SamlConfiguration samlConfiguration,
      IdentityProviderManager identityProviderManager,
      GroupServiceHelper groupServiceHelper,
      AppianLogoutRedirecter appianLogoutRedirecter) {
    this.samlConfiguration = samlConfiguration;
    this.identityProviderManager = identityProviderManager;
    this.groupServiceHelper = groupServiceHelper;
    this.appianLogoutRedirecter = appianLogoutRedirecter;
  }

  @Override
  public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
      throws IOException, ServletException {
    // Another sign-in method (OIDC) that ends the user's session at its provider takes the logout.
    if (authentication != null) {
      // The delegate beans are looked up again on every logout, and none are consulted when
      // authentication is null.
      for (LogoutSuccessHandlerDelegate delegate : ApplicationContextHolder.getApplicationContext()
          .getBeansOfType(LogoutSuccessHandlerDelegate.class).values()) {
        if (delegate.delegate(request, response, authentication)) {
          return;
        }
      }
    }
    if (samlConfiguration.isEnabled()) {
      if (authentication == null) {
        // No authenticated user: fall back to the non-SAML logout
        nonSamlLogout(request, response, null);
      } else {
        String username = authentication.getName();
        // The principal must be the user details type; a principal of any other type throws
        // ClassCastException here.
        AppianUserDetails userDetails = (AppianUserDetails) authentication.getPrincipal();
        if (shouldPerformSamlLogout(username, userDetails)) {
          try {
            // The session index and name qualifier are read from request attributes; a missing
            // attribute becomes an empty Optional rather than null.
            Optional<String> sessionIndex = Optional.ofNullable( (String) request.getAttribute("SAML-SESSION-INDEX-KEY"));
            Optional<String> nameQualifier = Optional.ofNullable( (String) request.getAttribute("SAML-NAME-QUALIFIER-KEY"));
            identityProviderManager.sendSingleLogoutRequest(response, username, sessionIndex, nameQualifier);
          } catch (MessageEncodingException e) {
            // A message encoding failure is wrapped in ServletException with the original as its
            // cause.
            throw new ServletException("Error trying to send logout redirect", e);
          }
        } else {
          nonSamlLogout(request, response, authentication);
        }
      }
    } else {
      super.handle(request, response, authentication);
    }
  }

  private void nonSamlLogout(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
      throws ServletException, IOException {
    // With redirectToIdpWhenUnauthenticated set, the user goes to the logout page with the
    // "Success" argument; otherwise the inherited handling redirects to the configured target.
    if (samlConfiguration.isRedirectToIdpWhenUnauthenticated()) {
      appianLogoutRedirecter.redirectToLogoutPage(request, response, "Success");
    } else {
      super.handle(request, response, authentication);
    }
  }

  private boolean shouldPerformSamlLogout(String username, AppianUserDetails userDetails) {
    // All three must hold: a non-empty user name, a configured IdP logout URL and a SAML login.
    // For example, a SAML user who is not in a configured group gets false here and falls back to
    // nonSamlLogout.
    if (StringUtils.isNotEmpty(username) &&
        StringUtils.isNotEmpty(samlConfiguration.getIdpLogoutUrl()) &&
        userDetails.isLoggedInThroughSaml()) {
      Optional<String> groupUuid = samlConfiguration.getGroupUuid();
      return !groupUuid.isPresent() ||
          isUserMemberOfAuthGroup(username, groupUuid.get());
    }
    return false;
  }

  private boolean isUserMemberOfAuthGroup(String username, String groupUuid) {
    try {
      return groupServiceHelper.isUserMemberOfAuthGroup(username, groupUuid, false);
    } catch (InvalidUserException | InvalidGroupException e) {
      return false;
    }
  }

}
