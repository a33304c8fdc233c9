/*
 * Reads the sign-in provider name from a request's query string, decoding parameters as UTF-8.
 */
package com.torneno.security.auth.oidc;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class AuthProviderFromQueryUtils {

  private AuthProviderFromQueryUtils() {
  }

  public static final String AUTH_PROVIDER_QUERY_PARAM = "signin";

  public static String getAuthProvider(HttpServletRequest httpRequest) {
    List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(httpRequest.getQueryString(), StandardCharsets.UTF_8);
    // The parameter name matches case-insensitively and the first occurrence wins; null is
    // returned when it is absent.
    for (NameValuePair nameValuePair: nameValuePairs) {
      if (AUTH_PROVIDER_QUERY_PARAM.equalsIgnoreCase(nameValuePair.getName())) {
        return nameValuePair.getValue();
      }
    }
    return null;
  }

}
