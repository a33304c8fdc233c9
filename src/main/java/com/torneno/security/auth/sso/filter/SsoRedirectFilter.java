/*
 * Servlet filter that, while the unified SSO console toggle is on, redirects each request it
 * receives to the single-sign-on console page. When the legacy path matches, its last segment is
 * carried along as a lower-cased tabId query parameter. doFilter builds the target,
 * appendTabIdAsQueryParam matches the servlet path against one static PathPattern, and the
 * injected RedirectStrategy sends the response. A non-matching path still redirects, only without
 * tabId.
 */
package com.torneno.security.auth.sso.filter;

import com.torneno.features.FeatureToggleClient;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.PathContainer;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

/**
 * Redirects legacy SSO page access requests to the unified SSO admin console.
 * Example: /admin/page/saml will be redirected to /admin/page/single-sign-on?tabId=saml.
 */
public class SsoRedirectFilter extends GenericFilterBean {
  private final static Logger LOG = LoggerFactory.getLogger(SsoRedirectFilter.class);
  private static final String TAB_ID = "tabId";
  private final static PathPatternParser PATH_PATTERN_PARSER = new PathPatternParser();
  static {
    // Both options must be set before PATH_PATTERN is parsed below, because static initializers
    // run in source order. With them, /admin/page/SAML/ matches like /admin/page/saml.
    PATH_PATTERN_PARSER.setMatchOptionalTrailingSeparator(true);
    PATH_PATTERN_PARSER.setCaseSensitive(false);
  }
  /**
   * The pattern is one fixed prefix plus one captured segment, so /admin/page/saml/x does not
   * match.
   */
  private final static PathPattern PATH_PATTERN = PATH_PATTERN_PARSER.parse("/admin/page/{tabId}");

  private final RedirectStrategy redirectStrategy;
  private final FeatureToggleClient featureToggleClient;
  public SsoRedirectFilter(FeatureToggleClient featureToggleClient, RedirectStrategy redirectStrategy) {
    this.featureToggleClient = featureToggleClient;
    this.redirectStrategy = redirectStrategy;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

    if (!featureToggleClient.isFeatureEnabled("ae.iam.unified-sso-admin-console")) {
      LOG.trace("Feature toggle [{}] is disabled. Proceeding without redirection.", "ae.iam.unified-sso-admin-console");
      chain.doFilter(request, response);
      return;
    }
    HttpServletRequest httpRequest = (HttpServletRequest) request;

    // appendTabIdAsQueryParam mutates this builder, so the URL string must be taken after that
    // call.
    UriComponentsBuilder singleSignOnUriBuilder = UriComponentsBuilder.fromUriString("/admin/page/single-sign-on");
    appendTabIdAsQueryParam(singleSignOnUriBuilder, httpRequest);
    String unifiedSsoAdminConsoleUrl = singleSignOnUriBuilder.toUriString();

    LOG.trace("Intercepted request to legacy SSO admin page: {} - Redirecting to unified SSO admin console at: {}", httpRequest.getRequestURI(), unifiedSsoAdminConsoleUrl);

    redirectStrategy.sendRedirect(httpRequest, (HttpServletResponse) response, unifiedSsoAdminConsoleUrl);

  }
  private void appendTabIdAsQueryParam(UriComponentsBuilder singleSignOnUriBuilder, HttpServletRequest httpRequest) {
    // The path is matched before matchAndExtract, which returns null on no match. Trace: servlet
    // path /admin/page/SAML/ captures SAML, which becomes saml and yields
    // /admin/page/single-sign-on?tabId=saml.
    Optional.of(PathContainer.parsePath(httpRequest.getServletPath()))
      .filter(PATH_PATTERN::matches)
      .flatMap(pathContainer -> Optional.ofNullable(PATH_PATTERN.matchAndExtract(pathContainer).getUriVariables()))
      .flatMap(uriVariables -> Optional.ofNullable(uriVariables.get(TAB_ID)))
      .map(String::toLowerCase)
      .ifPresentOrElse(tabId -> {
        singleSignOnUriBuilder.queryParam(TAB_ID, tabId);
        LOG.trace("Appended tabId '{}' to the URI.", tabId);
      }, () -> LOG.trace("Extracted tabId is null or empty, not appending to the URI."));
  }

}
