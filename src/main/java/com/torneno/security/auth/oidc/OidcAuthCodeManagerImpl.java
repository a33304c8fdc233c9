/*
 * Turns the provider's redirect back into an authenticated token. process checks the parameters
 * and takes the saved authorization request out of the repository. It finds the client
 * registration from that request, rebuilds the redirect URI and the authorization response, then
 * runs the authentication provider on the executor. It waits only the suite's time limit for the
 * result. Failures come back as OAuth2 or OIDC authentication exceptions.
 */
package com.torneno.security.auth.oidc;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.client.authentication.OAuth2LoginAuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.AuthorizationRequestRepository;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationExchange;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationResponse;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Handles the provider's callback: matches it to the authorization request saved in the session
 * (by its state), then exchanges the code for tokens and the user's claims, within the suite's
 * OIDC time limit.
 */
public class OidcAuthCodeManagerImpl implements OidcAuthCodeManager {
  private static final Logger LOG = LoggerFactory.getLogger(OidcAuthCodeManagerImpl.class);

  private final ClientRegistrationRepository clientRegistrationRepository;
  private final AuthorizationRequestRepository<OAuth2AuthorizationRequest> authorizationRequestRepository;
  private final AuthenticationProvider authenticationProvider;
  private final OidcSuiteConfiguration oidcSuiteConfiguration;
  private final ExecutorService executorService;

  public OidcAuthCodeManagerImpl(ClientRegistrationRepository clientRegistrationRepository,
      AuthorizationRequestRepository<OAuth2AuthorizationRequest> authorizationRequestRepository,
      AuthenticationProvider authenticationProvider,
      OidcSuiteConfiguration oidcSuiteConfiguration,
      ExecutorService executorService) {
    this.clientRegistrationRepository = clientRegistrationRepository;
    this.authorizationRequestRepository = authorizationRequestRepository;
    this.authenticationProvider = authenticationProvider;
    this.oidcSuiteConfiguration = oidcSuiteConfiguration;
    this.executorService = executorService;
  }

  @Override
  public OidcAuthToken process(HttpServletRequest request, HttpServletResponse response,
      Supplier<AuthenticationDetailsSource<HttpServletRequest, ?>> authenticationDetailsSourceSupplier) {
    // Repeated parameters keep all their values, but only the first one is read below.
    MultiValueMap<String, String> params = toMultiMap(request.getParameterMap());
    // The callback needs a state plus a code or an error; anything else is rejected before the
    // session is touched.
    if (!isAuthorizationResponse(params)) {
      throw new OAuth2AuthenticationException(new OAuth2Error("invalid_request"));
    }
    // Only a request saved under the same state is returned, so a forged or replayed state fails here.
    OAuth2AuthorizationRequest authorizationRequest =
        authorizationRequestRepository.removeAuthorizationRequest(request, response);
    // With no request saved, or one already taken by an earlier callback, the sign-in fails with
    // authorization_request_not_found.
    if (authorizationRequest == null) {
      throw new OAuth2AuthenticationException(new OAuth2Error("authorization_request_not_found"));
    }
    // The registration is chosen from an attribute of the saved request, not from anything the
    // callback sent.
    String registrationId = authorizationRequest.getAttribute(OAuth2ParameterNames.REGISTRATION_ID);
    ClientRegistration clientRegistration = clientRegistrationRepository.findByRegistrationId(registrationId);
    if (clientRegistration == null) {
      throw new OAuth2AuthenticationException(new OAuth2Error("client_registration_not_found"));
    }
    String redirectUri = UriComponentsBuilder.fromHttpUrl(UrlUtils.buildFullRequestUrl(request))
        .replaceQuery(null).build().toUriString();
    OAuth2AuthorizationResponse authorizationResponse = toAuthorizationResponse(params, redirectUri);

    OAuth2LoginAuthenticationToken loginRequest = new OAuth2LoginAuthenticationToken(clientRegistration,
        new OAuth2AuthorizationExchange(authorizationRequest, authorizationResponse));
    // The details are built from the callback request, so the sign-in's records see this request's
    // data.
    loginRequest.setDetails(authenticationDetailsSourceSupplier.get().buildDetails(request));

    // Running on the executor lets the wait below be bounded while the provider performs the token
    // exchange.
    Future<OAuth2LoginAuthenticationToken> result =
        executorService.submit(new OidcTimedAuthenticationTask(authenticationProvider, loginRequest));
    try {
      OAuth2LoginAuthenticationToken loginToken =
          result.get(oidcSuiteConfiguration.getAuthTimeoutMilliseconds(), TimeUnit.MILLISECONDS);
      OidcAuthTokenImpl authToken = new OidcAuthTokenImpl(loginToken, authorizationResponse.getState());
      authToken.setDetails(loginToken.getDetails()); // the sign-in's audit and activity records read them
      return authToken;
    } catch (TimeoutException e) {
      // cancel(true) interrupts the worker if it is still running, so a slow provider call does
      // not keep holding an executor thread.
      result.cancel(true);
      LOG.error("OIDC provider {} did not answer within {} ms", registrationId,
          oidcSuiteConfiguration.getAuthTimeoutMilliseconds());
      throw new OidcAuthenticationTimeoutException("OIDC authentication timed out", e);
    } catch (ExecutionException e) {
      // Authentication failures pass through unchanged so callers see the provider's own reason;
      // any other cause is wrapped.
      if (e.getCause() instanceof AuthenticationException) {
        throw (AuthenticationException) e.getCause();
      }
      throw new OidcAuthenticationException("OIDC authentication failed", e.getCause());
    } catch (InterruptedException e) {
      // The interrupt flag is set again so callers up the stack can still see it.
      Thread.currentThread().interrupt();
      throw new OidcAuthenticationException("OIDC authentication interrupted", e);
    }
  }

  private static OAuth2AuthorizationResponse toAuthorizationResponse(MultiValueMap<String, String> params,
      String redirectUri) {
    String code = params.getFirst(OAuth2ParameterNames.CODE);
    String state = params.getFirst(OAuth2ParameterNames.STATE);
    // A code means success; without one an error response is built from the error fields, any of
    // which may be null.
    if (StringUtils.hasText(code)) {
      return OAuth2AuthorizationResponse.success(code).redirectUri(redirectUri).state(state).build();
    }
    return OAuth2AuthorizationResponse.error(params.getFirst(OAuth2ParameterNames.ERROR))
        .errorDescription(params.getFirst(OAuth2ParameterNames.ERROR_DESCRIPTION))
        .errorUri(params.getFirst(OAuth2ParameterNames.ERROR_URI))
        .redirectUri(redirectUri).state(state).build();
  }

  @Override
  public MultiValueMap<String, String> toMultiMap(Map<String, String[]> map) {
    // Order and repeats are kept: state=a&state=b gives [a, b].
    MultiValueMap<String, String> params = new LinkedMultiValueMap<>(map.size());
    map.forEach((name, values) -> {
      for (String value : values) {
        params.add(name, value);
      }
    });
    return params;
  }

  @Override
  public boolean isAuthorizationResponse(MultiValueMap<String, String> parameters) {
    // For example, state=x with code=y qualifies, while code=y alone or state=x alone does not.
    boolean hasState = StringUtils.hasText(parameters.getFirst(OAuth2ParameterNames.STATE));
    return hasState && (StringUtils.hasText(parameters.getFirst(OAuth2ParameterNames.CODE))
        || StringUtils.hasText(parameters.getFirst(OAuth2ParameterNames.ERROR)));
  }
}
