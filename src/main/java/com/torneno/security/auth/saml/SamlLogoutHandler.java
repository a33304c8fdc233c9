package com.torneno.security.auth.saml;

import com.google.common.base.Strings;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

/**
 * Moves SAML logout data from the session onto the request, where later logout steps read it per
 * request.
 */
public class SamlLogoutHandler implements LogoutHandler {

  /**
   * This copies the {@link SamlFilter#SAML_SESSION_INDEX_KEY} session index and {@link SamlFilter#SAML_NAME_QUALIFIER_KEY} name qualifier from
   * the HttpSession to the HttpRequest.
   *
   * @param request
   *           the request the attributes are copied to
   * @param response
   *           the current response
   * @param authentication
   *           token
   */
  @Override
  public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
    // getSession() creates a session if none exists.
    HttpSession session = request.getSession();
    if (!Objects.isNull(session)) {
      String sessionIndex = (String) session.getAttribute(SamlFilter.SAML_SESSION_INDEX_KEY);
      // Null or empty values are not copied, leaving any existing request attribute untouched.
      if (!Strings.isNullOrEmpty(sessionIndex)) {
        request.setAttribute(SamlFilter.SAML_SESSION_INDEX_KEY, sessionIndex);
      }
      String nameQualifier = (String) session.getAttribute(SamlFilter.SAML_NAME_QUALIFIER_KEY);
      if (!Strings.isNullOrEmpty(nameQualifier)) {
        request.setAttribute(SamlFilter.SAML_NAME_QUALIFIER_KEY, nameQualifier);
      }
    }
  }
}
