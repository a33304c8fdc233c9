/*
 * Redirects through Spring's default strategy after two adjustments: a target URL that cannot be
 * parsed is replaced by the configured base URI, and a path ending in the portal or tempo
 * "index.jsp" is cut back to its directory. Only the path is changed, so query and other parts of
 * the parsed URI are passed on as they are.
 */
package com.torneno.security.auth;

import com.torneno.common.net.URI;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.web.DefaultRedirectStrategy;

public class AppianRedirectStrategy extends DefaultRedirectStrategy {
  
  private static final Logger LOG = Logger.getLogger(AppianRedirectStrategy.class);
  private static final String INCORRECT_TEMPO_URL = "/tempo/index.jsp";
  private static final String INCORRECT_PORTAL_URL = "/portal/index.jsp";
  private static final String[] INCORRECT_WEBLOGIC_URLS = { INCORRECT_PORTAL_URL, INCORRECT_TEMPO_URL };
  
  @Override
  public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
    URI uri;
    try {
      uri = new URI(url);
    } catch (URISyntaxException e) {
      // An unparsable redirect target is not fatal; the user is sent to the suite's base URI
      // instead.
      LOG.error("The URL we received was invalid:" + url + ". Falling back to base URL");
      String baseUri = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();
      try {
        uri = new URI(baseUri);
      } catch (URISyntaxException baseUriException) {
        // If the configured base URI cannot be parsed either, an unchecked exception ends the
        // redirect.
        throw new RuntimeException("Appserver URI was invalid: " + baseUri);
      }
    }
    // If the path points at the tempo or portal index.jsp, redirect to the non-jsp root instead.
    for(String incorrectUrl : INCORRECT_WEBLOGIC_URLS) { 
      String path = uri.getPath();
      // For example "/suite/tempo/index.jsp" is cut at "index.jsp" and becomes "/suite/tempo/";
      // indexOf finds the first occurrence of "index.jsp" in the path.
      if (path.endsWith(incorrectUrl)) {
        uri.setPath(path.substring(0, path.indexOf("index.jsp")));
      }
    }
    super.sendRedirect(request, response, uri.toString());
  }
}
