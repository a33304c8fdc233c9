/*
 * Answers a SAML LogoutRequest sent by the identity provider. handle checks the message through
 * SamlMessageValidator, then compares it against the username in the session's "upfs" profile. On
 * success it logs the user out through the LogoutHandler and sends a success LogoutResponse
 * through IdentityProviderManager; otherwise it sends an unsuccessful one. Validation exceptions
 * are logged and treated as a rejected request, so the identity provider still gets a reply.
 * Failures to encode that reply are logged and not rethrown.
 */
package com.torneno.security.auth.saml;

import com.appian.logging.AppianLogger;
import com.torneno.suiteapi.personalization.UserProfile;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.opensaml.common.SAMLException;
import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class SamlLogoutRequestHandler {
  private static final AppianLogger LOG = AppianLogger.getLogger(SamlLogoutRequestHandler.class);
  private LogoutHandler logoutHandler;
  private SamlMessageValidator samlMessageValidator;
  private IdentityProviderManager identityProviderManager;

  public SamlLogoutRequestHandler(LogoutHandler logoutHandler, SamlMessageValidator samlMessageValidator, IdentityProviderManager identityProviderManager) {
    this.logoutHandler = logoutHandler;
    this.samlMessageValidator = samlMessageValidator;
    this.identityProviderManager = identityProviderManager;
  }

  public void handle(HttpServletRequest request, HttpServletResponse response, SAMLMessageContext samlMessageContext) throws IOException {
    // getSession(false) avoids creating a session just to process a logout, so session may be null
    // here and in the validation it is passed to.
    HttpSession session = request.getSession(false);
    try {
      if (validateLogoutRequest(samlMessageContext, session)) {
        // A valid request may arrive without a session or user profile
        if (LOG.isDebugEnabled() && session != null && session.getAttribute("upfs") != null) {
          LOG.debug("Logging out user '" + ((UserProfile) session.getAttribute("upfs")).getUsername() + "'");
        }
        // The logout runs before the success response is sent, so the reply reports a logout that
        // has already happened; the Authentication argument is passed as null.
        logoutHandler.logout(request, response, null);
        identityProviderManager
            .sendSuccessfulLogoutResponse(response, (LogoutRequest) samlMessageContext.getInboundSAMLMessage());
      } else {
        identityProviderManager
            .sendUnsuccessfulLogoutResponse(response, (LogoutRequest) samlMessageContext.getInboundSAMLMessage());
      }
    } catch (MessageEncodingException e) {
      LOG.error(e, "Failed to send SAML LogoutResponse");
    }
  }

  /**
   * Any exception from the validator or the username check, not only SecurityPolicyException,
   * becomes false, so callers never see validation errors directly.
   */
  private boolean validateLogoutRequest(SAMLMessageContext samlMessageContext, HttpSession session) {
    try {
      samlMessageValidator.validateLogoutRequest(samlMessageContext);
      return isValidUsername(session, samlMessageContext);
    } catch (Exception e) {
      LOG.error(e, "failed to validate SAML logout request");
      return false;
    }
  }


  /**
   * Only rejects when the session holds a profile whose username differs from the request's NameID
   * value; no session or no profile passes. For example, profile "jsmith" with NameID "jsmith"
   * gives true, while NameID "JSmith" gives false because equals is case-sensitive.
   */
  private boolean isValidUsername(HttpSession session, SAMLMessageContext samlMessageContext)
      throws SAMLException {
    if (Objects.isNull(session)) {
      return true;
    }
    UserProfile profile = (UserProfile) session.getAttribute("upfs");
    if (Objects.isNull(profile)) {
      return true;
    }
    String username = ((LogoutRequest) samlMessageContext.getInboundMessage()).getNameID().getValue();
    return profile.getUsername().equals(username);
  }
}
