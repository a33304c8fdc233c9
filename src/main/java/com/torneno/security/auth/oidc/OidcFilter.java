/*
 * Servlet authentication filter that drives the OIDC authorization-code login in two passes. On a
 * provider callback it hands the code exchange to the auth-code manager, records the return URL on
 * the request and authenticates the resulting token. On any other matched request it resolves an
 * authorization request, stores the return URL and the request under its state, and redirects the
 * browser to the provider. Feature toggles choose the request predicate and whether a blank
 * registration id gets a plain redirect.
 */
package com.torneno.security.auth.oidc;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.oidc.filter.predicate.OidcRuleBackedFilterPredicate;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.AuthorizationRequestRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

public class OidcFilter extends AbstractAuthenticationProcessingFilter {

  private static final Logger LOG = LoggerFactory.getLogger(OidcFilter.class);

  private final OidcFilterRedirectionStrategy oidcFilterRedirectionStrategy;

  private final AuthorizationRequestRepository<OAuth2AuthorizationRequest> authorizationRequestRepository;

  private final ClientRegistrationRepository clientRegistrationRepository;

  private final OidcFilterPredicate oidcFilterPredicate;

  private final OidcRuleBackedFilterPredicate oidcRuleBackedFilterPredicate;

  private final OidcAuthCodeManager oidcAuthCodeManager;

  private final OidcReturnUrlManager oidcReturnUrlManager;

  private final FeatureToggleClient featureToggleClient;

  public OidcFilter(OidcFilterRedirectionStrategy oidcFilterRedirectionStrategy,
                    AuthenticationManager authenticationManager,
                    AuthenticationSuccessHandler authenticationSuccessHandler,
                    SessionAuthenticationStrategy portalSessionAuthenticationStrategy,
                    ClientRegistrationRepository clientRegistrationRepository,
                    AuthorizationRequestRepository<OAuth2AuthorizationRequest> authorizationRequestRepository,
                    OidcFilterPredicate oidcFilterPredicate,
                    OidcRuleBackedFilterPredicate oidcRuleBackedFilterPredicate,
                    OidcAuthCodeManager oidcAuthCodeManager,
                    OidcReturnUrlManager oidcReturnUrlManager,
                    FeatureToggleClient featureToggleClient) {

    // This processing URL is not used for matching, because requiresAuthentication below is
    // overridden and never calls the parent's matcher.
    super("/j_spring_security_filter");

    setAuthenticationManager(authenticationManager);

    this.oidcFilterRedirectionStrategy = oidcFilterRedirectionStrategy;
    this.authorizationRequestRepository = authorizationRequestRepository;
    this.oidcFilterPredicate = oidcFilterPredicate;
    this.oidcRuleBackedFilterPredicate = oidcRuleBackedFilterPredicate;

    setAuthenticationSuccessHandler(authenticationSuccessHandler);
    setSessionAuthenticationStrategy(portalSessionAuthenticationStrategy);

    this.clientRegistrationRepository = clientRegistrationRepository;
    this.oidcAuthCodeManager = oidcAuthCodeManager;
    this.oidcReturnUrlManager = oidcReturnUrlManager;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
    // With the unified admin console toggle on, the rule-backed predicate decides; otherwise the
    // older predicate does.
    if (featureToggleClient.isFeatureEnabled("ae.iam.unified-sso-admin-console")){
      return oidcRuleBackedFilterPredicate.shouldUseFilter(request, response);
    }
    return oidcFilterPredicate.shouldUseFilter(request, response);
  }

  @Override
  public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
      throws AuthenticationException, IOException {
    // The callback check always uses the plain predicate, whichever predicate selected the request
    // in requiresAuthentication.
    if (oidcFilterPredicate.isOidcCallbackUri(request)) {

      LOG.debug("OidcCallbackUri step");

      // The supplier hands the inherited authenticationDetailsSource to the auth-code manager for
      // use while it builds the token.
      OidcAuthToken authToken = oidcAuthCodeManager.process(request, response, () -> authenticationDetailsSource);

      // The return URL is placed on the request before authenticating, so it is already there when
      // the parent filter invokes the success handler.
      setReturnUrlOnRequest(request,  authToken.getState());

      LOG.debug("Verifying at authentication at Oidc Call Back URL, state: {}", authToken.getState());

      // A non-null result makes the parent filter apply the session strategy and the success
      // handler. An AuthenticationException thrown here goes to its failure handling instead.
      return getAuthenticationManager().authenticate(authToken);

    } else {

      //If feature toggle to support multiple OIDC is enabled.
      if(featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) {
        String registrationId = oidcFilterPredicate.getRegistrationId(request, response);

        if(StringUtils.isNotBlank(registrationId)) {
          // Resolving with an explicit registration id, the resolver looks up the registration,
          // expands the {baseUrl} redirect placeholder from this request and generates the state
          // value.
          OAuth2AuthorizationRequestResolver requestResolver = new DefaultOAuth2AuthorizationRequestResolver(clientRegistrationRepository, "/oauth2/authorization");
          OAuth2AuthorizationRequest authorizationRequest = requestResolver.resolve(request, registrationId);
          // The return URL and the authorization request are both stored under the generated state
          // before the redirect, so the callback pass can match the returning state and restore
          // the destination.
          oidcReturnUrlManager.saveReturnUrl(request, authorizationRequest.getState());
          authorizationRequestRepository.saveAuthorizationRequest(authorizationRequest, request, response);
          LOG.info("Redirecting browser to: {}", authorizationRequest.getAuthorizationRequestUri());
          oidcFilterRedirectionStrategy.redirect(request, response, Optional.of(authorizationRequest.getAuthorizationRequestUri()));
        }
        else {
          // No registration id: redirect without an authorization request URI.
          oidcFilterRedirectionStrategy.redirect(request, response, Optional.empty());
        }

      } else { // If feature toggle to support multiple OIDC is disabled
        // Same resolve, store and redirect sequence as above, minus the blank-id fallback.
        OAuth2AuthorizationRequestResolver requestResolver = new DefaultOAuth2AuthorizationRequestResolver(clientRegistrationRepository, "/oauth2/authorization");
        String registrationId = oidcFilterPredicate.getRegistrationId(request, response);
        OAuth2AuthorizationRequest authorizationRequest = requestResolver.resolve(request, registrationId);
        oidcReturnUrlManager.saveReturnUrl(request, authorizationRequest.getState());
        authorizationRequestRepository.saveAuthorizationRequest(authorizationRequest, request, response);
        LOG.info("Redirecting browser to: {}", authorizationRequest.getAuthorizationRequestUri());
        oidcFilterRedirectionStrategy.redirect(request, response, Optional.of(authorizationRequest.getAuthorizationRequestUri()));
      }
    }
    // Null tells the parent filter that authentication is not finished. It then returns without
    // running the session strategy or either handler, leaving the redirect as the response.
    return null;
  }

  /**
   * Does nothing for a null or empty state. Otherwise the URL looked up for this state is stored
   * under a fixed attribute name, which any reader must use verbatim.
   */
  public void setReturnUrlOnRequest(HttpServletRequest request, String state) {

    if(!Strings.isNullOrEmpty(state)){
      String returnUrl = OidcReturnUrlManager.getReturnUrlForRequest(request, state);
      request.setAttribute("OIDC-RETURN-URL-KEY", returnUrl);
    }

  }


}
