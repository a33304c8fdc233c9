/*
 * Drives SAML single sign-on as a servlet filter. It acts only when SAML is enabled, no
 * authenticated user is in the security context, and the request is neither under the login path
 * nor, when IdP redirects are turned off, missing a SAML message. If the request carries a SAML
 * response, the session index and name qualifier are stored as request attributes and the token
 * goes to the AuthenticationManager. Otherwise the requested URL is saved in the session and the
 * browser is sent to the identity provider. Success handling and the session strategy come from
 * the handler and strategy set in the constructor.
 */
package com.torneno.security.auth.saml;

import com.torneno.security.auth.AppianAuthenticationSuccessHandler;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.spring.security.CompositeSessionAuthenticationStrategy;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

public class SamlFilter extends AbstractAuthenticationProcessingFilter {

  /**
   * SamlLogoutHandler reads these two keys from the HttpSession and copies the values onto the
   * logout request.
   */
  public static final String SAML_SESSION_INDEX_KEY = "SAML-SESSION-INDEX-KEY";
  public static final String SAML_NAME_QUALIFIER_KEY = "SAML-NAME-QUALIFIER-KEY";
  public static final String SAML_RETURN_URL_KEY = "SAML-RETURN-URL-KEY";
  private static final Logger LOG = Logger.getLogger(SamlFilter.class);
  protected static final String AUTH_PATH = "/auth";
  private SamlConfiguration samlConfig;
  private IdentityProviderManager identityProviderManager;
  private final String authUrl;

  public SamlFilter(AuthenticationManager authenticationManager, SamlConfiguration samlConfig, IdentityProviderManager identityProviderManager,
                    AppianAuthenticationSuccessHandler appianAuthenticationSuccessHandler,
                    CompositeSessionAuthenticationStrategy appianSamlPortalSessionAuthenticationStrategy) {
    super("/j_spring_security_filter"); // Which requests are processed is decided by requiresAuthentication
    setAuthenticationManager(authenticationManager);
    this.samlConfig = samlConfig;
    this.identityProviderManager = identityProviderManager;

    SuiteConfiguration suiteCfg =
        ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    // For example, a context path of "suite" gives "/suite/auth".
    this.authUrl = "/" + suiteCfg.getContextPath() + AUTH_PATH;
    setAuthenticationSuccessHandler(appianAuthenticationSuccessHandler);
    setSessionAuthenticationStrategy(appianSamlPortalSessionAuthenticationStrategy);
  }

  @Override
  protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
    // isEnabled is checked first, so with SAML disabled the request is never parsed for a SAML
    // message.
    return samlConfig.isEnabled() && !shouldGoToAppianLoginPage(request) && !isAuthenticated();
  }

  @Override
  public Authentication attemptAuthentication(HttpServletRequest req, HttpServletResponse res)
      throws AuthenticationException, IOException, ServletException {
    // The request may already have been parsed once through requiresAuthentication when IdP
    // redirects are turned off.
    Optional<Authentication> samlAuthenticationToken = getSamlAuthenticationToken(req);
    if (samlAuthenticationToken.isPresent()) {
      Authentication authToken = samlAuthenticationToken.get();
      // Stores the session index and name qualifier from the auth token in the request
      SAMLMessageContext messageContext = (SAMLMessageContext) authToken.getCredentials();
      Response response = (Response) messageContext.getInboundSAMLMessage(); // Gets the response from the SamlAuthenticationToken
      setSessionIndex(req, response);
      setNameQualifier(req, response);
      return this.getAuthenticationManager().authenticate(samlAuthenticationToken.get());
    }
    // Saves requests user was originally trying to go to reroute to after authentication
    StringBuilder requestUrl = new StringBuilder();
    requestUrl.append(req.getRequestURL());
    if (StringUtils.isNotBlank(req.getQueryString())) {
      requestUrl.append("?").append(req.getQueryString());
    }
    // For example, a request for .../suite/tasks with query id=5 is saved as .../suite/tasks?id=5,
    // and a blank query adds no "?".
    req.getSession().setAttribute(SAML_RETURN_URL_KEY, requestUrl.toString());
    redirectToIdp(res);
    // Returning null tells AbstractAuthenticationProcessingFilter that authentication is still in
    // progress, so it returns without calling the success or failure handlers.
    return null;
  }

  private void setSessionIndex(HttpServletRequest request, Response response) {
    if (Objects.isNull(response)) {
      return;
    }
    try {
      // If the session index cannot be read, the error is only logged and authentication proceeds
      // without that attribute.
      request.setAttribute(SAML_SESSION_INDEX_KEY, this.identityProviderManager.getSessionIndexFromResponse(response));
    } catch (MessageDecodingException | org.opensaml.xml.security.SecurityException e) {
      LOG.debug("Failed to retried session index from assertion", e);
    }
  }

  /**
   * Gets the name qualifier from the provided Response domain object.
   *
   * NameQualifier is the security domain of the SAML authority (identity provider) under which the identifier is unique.
   *
   * @param request the http session request
   * @param response the OpenSaml Response object
   */
  @VisibleForTesting
  void setNameQualifier(HttpServletRequest request, Response response) {

    if (Objects.isNull(response)) {
      return;
    }
    try {
      // Extract the NameID name qualifier from the first assertion
      Assertion assertion = response.getAssertions().get(0);
      Subject subject = assertion.getSubject();
      if (subject != null) {
        NameID nameId = subject.getNameID();
        if (nameId != null) {
          // The qualifier may be null and is stored as is; SamlLogoutHandler ignores null or empty
          // values.
          String nameQualifier = nameId.getNameQualifier();
          request.setAttribute(SAML_NAME_QUALIFIER_KEY, nameQualifier);
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Response Subject did not contain a nameId. " + response);
          }
        }
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Response did not contain a Subject. " + response);
        }
      }
    } catch (NullPointerException | IndexOutOfBoundsException e) {
      LOG.error("Error processing Response, no assertions found.", e);
    }
  }

  /**
   * Extracts the SAML authentication token from the request, if there is one.
   *
   * @throws InternalAuthenticationServiceException
   */
  private Optional<Authentication> getSamlAuthenticationToken(HttpServletRequest req) throws InternalAuthenticationServiceException {
    try {
      return identityProviderManager.createSamlAuthenticationToken(req);
    } catch (Exception e) {
      // Any parsing error becomes an AuthenticationException, so inside attemptAuthentication the
      // base filter's unsuccessful-authentication handling applies.
      throw new InternalAuthenticationServiceException("Error while trying to extract SAML Auth Token", e);
    }
  }

  private boolean isAuthenticated() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    return authentication != null && authentication.isAuthenticated();
  }

  private boolean shouldGoToAppianLoginPage(HttpServletRequest req) {
    // startsWith also matches deeper paths, so "/suite/auth/x" goes to the login page as well.
    boolean requestToLogin = req.getRequestURI().startsWith(authUrl);
    // For example, with redirects off and no SAML message the user goes to the login page, while a
    // posted SAML response is still processed.
    return requestToLogin || (!samlConfig.isRedirectToIdpWhenUnauthenticated() && !getSamlAuthenticationToken(req).isPresent());
  }

  private void redirectToIdp(HttpServletResponse res) throws IOException {
    try {
      identityProviderManager.sendSingleSignOnRequest(res);
    } catch (Exception e) {
      LOG.error("Error when trying to redirect to IDP", e);
      // The error is logged and the client receives a 500 response instead of a redirect.
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
}
