/*
 * Turns the identity provider's LogoutResponse into a redirect to the logout page. It passes
 * "Success" only when the top-level status code equals the SAML success URI, and "Failure" in
 * every other case.
 */
package com.torneno.security.auth.saml;

import com.appian.logging.AppianLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;

public class SamlLogoutResponseHandler {
  private static final AppianLogger LOG = AppianLogger.getLogger(SamlLogoutResponseHandler.class);
  private AppianLogoutRedirecter appianLogoutRedirecter;

  public SamlLogoutResponseHandler(AppianLogoutRedirecter appianLogoutRedirecter) {
    this.appianLogoutRedirecter = appianLogoutRedirecter;
  }

  public void handle(HttpServletRequest request, HttpServletResponse response, SAMLMessageContext samlMessageContext) throws IOException, ServletException {
    LogoutResponse logoutResponse = (LogoutResponse) samlMessageContext.getInboundSAMLMessage();
    Status status = logoutResponse.getStatus();
    // The null checks mean a response missing its Status or StatusCode is reported as Failure
    // rather than throwing.
    if (status != null && status.getStatusCode() != null && StatusCode.SUCCESS_URI.equals(status.getStatusCode().getValue())) {
      appianLogoutRedirecter.redirectToLogoutPage(request, response, "Success");
    } else {
      // Only non-success outcomes are logged, and only at debug level.
      LOG.debug("Logout Response Status Code: " + status);
      appianLogoutRedirecter.redirectToLogoutPage(request, response, "Failure");
    }
  }
}
