package com.torneno.security.auth.saml.rememberidp;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The identity provider (a SAML entity id, an OIDC friendly name or {@code native}) that the
 * browser chose last, kept in a cookie.
 */
public class RememberIdpService {
  public static final String REMEMBERED_IDP_COOKIE = "rememberedIdp";

  /** The remembered provider, or null when the browser has none. */
  public String retrieveSavedIdp(HttpServletRequest request, HttpServletResponse response) {
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (REMEMBERED_IDP_COOKIE.equals(cookie.getName()) && !cookie.getValue().isEmpty()) {
          return cookie.getValue();
        }
      }
    }
    return null;
  }
}
