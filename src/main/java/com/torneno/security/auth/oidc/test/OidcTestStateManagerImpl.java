/*
 * Keeps the state of an OIDC test login in the HTTP session of the request bound to the current
 * thread, and builds the client registration that such a login uses. A test runs in order:
 * setOidcTestData stores the settings under one session attribute, startUsingTestData sets a
 * Boolean flag under a second attribute (refused when no data is stored or the stored test is
 * completed), the login flow reads settings and the registration, and markTestCompletedWithSuccess
 * replaces the data with a completed copy. After that, test mode counts as unavailable until new
 * test data is stored.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.security.auth.oidc.OidcAuthenticationException;
import com.torneno.security.auth.oidc.OidcCommon;
import com.torneno.security.auth.oidc.OidcEncryptionService;
import com.torneno.security.auth.oidc.OidcSettingsSelector;
import com.torneno.security.auth.oidc.OidcSpringSecurityContextHelper;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;

public class OidcTestStateManagerImpl implements OidcTestStateManager {

  private static final Logger LOG = LoggerFactory.getLogger(OidcTestStateManagerImpl.class);

  /**
   * Session attribute key for the OidcTestData of the current test.
   */
  public static final String OIDC_TEST_DATA = "oidcTestData";
  /**
   * Session attribute key for the Boolean that switches test data on; an absent value reads as
   * false in shouldUseTestData.
   */
  public static final String USE_OIDC_TEST_DATA = "useOidcTestData";
  /**
   * Supplies the current request; every method except getOidcTestData(request) reaches the session
   * through it.
   */
  private final OidcThreadLocalRequest oidcThreadLocalRequest;
  private final OidcEncryptionService oidcEncryptionService;
  private final OidcSpringSecurityContextHelper springSecurityContextHelper;
  private final OidcSettingsSelector oidcSettingsSelector;

  public OidcTestStateManagerImpl(OidcThreadLocalRequest oidcThreadLocalRequest, OidcEncryptionService oidcEncryptionService, OidcSpringSecurityContextHelper oidcSpringSecurityContextHelper, OidcSettingsSelector oidcSettingsSelector) {
    this.oidcThreadLocalRequest = oidcThreadLocalRequest;
    this.oidcEncryptionService = oidcEncryptionService;
    this.springSecurityContextHelper = oidcSpringSecurityContextHelper;
    this.oidcSettingsSelector = oidcSettingsSelector;
  }

  @Override
  public void setOidcTestData(OidcTestData testData) {
    // The no-argument getSession() creates a session when none exists, so storing data always
    // succeeds for a bound request.
    HttpServletRequest httpServletRequest = oidcThreadLocalRequest.get();
    httpServletRequest.getSession().setAttribute(OIDC_TEST_DATA, testData);
  }

  @Override
  public OidcTestData getOidcTestData(HttpServletRequest request) {
    // null when no test settings are saved: the callers test for it
    return (OidcTestData) request.getSession().getAttribute(OIDC_TEST_DATA);
  }

  @Override
  public OidcSettings getOidcSettings() {
    HttpServletRequest httpServletRequest = oidcThreadLocalRequest.get();
    // The single stored settings object is wrapped in a one-element list so the selector can
    // decide whether it applies to the current user; if it does not, the method throws below.
    List<OidcSettings> oidcSettingsList = Arrays.asList(getOidcTestData(httpServletRequest).getOidcSettings());
    String username = springSecurityContextHelper.getCurrentUsername();
    Optional<OidcSettings> oidcSettingsForCurrUser = oidcSettingsSelector.selectSettingsForUser(oidcSettingsList, username);
    if (oidcSettingsForCurrUser.isPresent()) {
      return oidcSettingsForCurrUser.get();
    } else {
      throw new IllegalStateException("No OIDC settings exist for " + username);
    }
  }

  @Override
  public ClientRegistration getTestClientRegistration() {
    HttpServletRequest httpServletRequest = oidcThreadLocalRequest.get();
    OidcTestData oidcTestData = getOidcTestData(httpServletRequest);
    OidcSettings oidcSettings = oidcTestData.getOidcSettings();
    try {
      // Dynamic settings take their endpoints from the issuer's discovery document, and only this
      // path checks the result for HTTPS.
      if (oidcSettings.isDynamic()) {
        ClientRegistration clientRegistration = createDynamicClientRegistration(oidcTestData.getRegistrationId(), oidcSettings);
        verifyIfNotHttps(clientRegistration);
        return clientRegistration;
      } else {
        return createCoreClientRegistration(oidcTestData.getRegistrationId(), oidcSettings);
      }
    } catch (Exception e) {
      throw new OAuth2AuthenticationException(new OAuth2Error("Issue building ClientRegistration"), e);
    }
  }

  @Override
  public void startUsingTestData() {
    HttpServletRequest httpServletRequest = oidcThreadLocalRequest.get();
    // A missing or completed test cannot be started; the message includes the stored data, which
    // may be null.
    if (isTestModeUnavailable()) {
      throw new IllegalStateException("OIDC Test mode is not currently available. TestData: " + getOidcTestData(httpServletRequest));
    }
    httpServletRequest.getSession().setAttribute(USE_OIDC_TEST_DATA, true);
  }

  @Override
  public void stopUsingTestData() {
    HttpServletRequest httpServletRequest = oidcThreadLocalRequest.get();
    httpServletRequest.getSession().setAttribute(USE_OIDC_TEST_DATA, false);
  }

  @Override
  public boolean shouldUseTestData() {
    HttpServletRequest httpServletRequest = oidcThreadLocalRequest.get();
    // With no request on the thread this returns false, and Boolean.TRUE.equals treats a missing
    // attribute as false.
    return httpServletRequest != null && Boolean.TRUE.equals(httpServletRequest.getSession().getAttribute(USE_OIDC_TEST_DATA));
  }

  @Override
  public void markTestCompletedWithSuccess(boolean success) {
    HttpServletRequest httpServletRequest = oidcThreadLocalRequest.get();
    OidcTestData oidcTestData = getOidcTestData(httpServletRequest);
    if (oidcTestData == null) {
      throw new IllegalStateException("Cannot mark OIDC test completed when test data is not set");
    }
    // A test can be marked only once per stored data.
    if (oidcTestData.isCompleted()) {
      throw new IllegalStateException("Cannot mark OIDC test completed when test is already completed");
    }
    // The data is rebuilt from the same settings with the given success and true, then stored
    // again; the use flag is left unchanged, and stopUsingTestData clears it separately.
    oidcTestData = new OidcTestData(oidcTestData.getOidcSettings(), success, true);
    setOidcTestData(oidcTestData);
  }

  @Override
  public boolean isLastTestSuccessful() {
    HttpServletRequest httpServletRequest = oidcThreadLocalRequest.get();
    OidcTestData oidcTestData = getOidcTestData(httpServletRequest);
    // No stored data counts as not successful.
    return oidcTestData != null && oidcTestData.isSuccess();
  }

  @Override
  public boolean isTestModeUnavailable() {
    HttpServletRequest httpServletRequest = oidcThreadLocalRequest.get();
    OidcTestData oidcTestData = getOidcTestData(httpServletRequest);
    // Returns true for both missing and finished tests, so a second test needs fresh data from
    // setOidcTestData.
    return oidcTestData == null || oidcTestData.isCompleted();
  }

  private ClientRegistration createDynamicClientRegistration(String registrationId, OidcSettings oidcSettings) {
    // fromOidcIssuerLocation fetches the provider configuration from the issuer; the stored secret
    // is encrypted and decrypted here, and {baseUrl} in the redirect URI is a Spring Security
    // template filled in per request.
    return ClientRegistrations.fromOidcIssuerLocation(oidcSettings.getIssuerUri())
        .clientId(oidcSettings.getClientId())
        .clientSecret(oidcEncryptionService.decryptFromString(oidcSettings.getClientSecret()))
        .registrationId(registrationId)
        .redirectUri("{baseUrl}/oidc/callback")
        .scope(OidcCommon.parseScopes(oidcSettings.getScopes()))
        .build();
  }

  private ClientRegistration createCoreClientRegistration(String registrationId, OidcSettings oidcSettings) {
    // Every endpoint comes from the stored settings, with no discovery call; the user name is read
    // from the "sub" claim.
    return ClientRegistration.withRegistrationId(registrationId)
        .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
        .clientId(oidcSettings.getClientId())
        .clientSecret(oidcEncryptionService.decryptFromString(oidcSettings.getClientSecret()))
        .scope(OidcCommon.parseScopes(oidcSettings.getScopes()))
        .redirectUri("{baseUrl}/oidc/callback")
        .issuerUri(oidcSettings.getIssuerUri())
        .authorizationUri(oidcSettings.getAuthorizationEndpoint())
        .tokenUri(oidcSettings.getTokenEndpoint())
        .jwkSetUri(oidcSettings.getJwksUri())
        .userInfoUri(oidcSettings.getUserInfoEndpoint())
        .userNameAttributeName("sub")
        .build();
  }

  /**
   * Issuer, authorization, token and JWK set URIs must be present and HTTPS; the user info URI is
   * checked only when the provider gives one.
   */
  private void verifyIfNotHttps(ClientRegistration clientRegistration) throws OidcAuthenticationException {
    checkIfHttp(clientRegistration.getProviderDetails().getIssuerUri(), "IssuerURI");
    checkIfHttp(clientRegistration.getProviderDetails().getAuthorizationUri(), "AuthorizationURI");
    checkIfHttp(clientRegistration.getProviderDetails().getTokenUri(), "TokenURI");
    checkIfHttp(clientRegistration.getProviderDetails().getJwkSetUri(), "JWKSetURI");
    if (clientRegistration.getProviderDetails().getUserInfoEndpoint() != null &&
       clientRegistration.getProviderDetails().getUserInfoEndpoint().getUri() != null) {
      checkIfHttp(clientRegistration.getProviderDetails().getUserInfoEndpoint().getUri(), "UserInfoEndpointURI");
    }
  }

  private void checkIfHttp(String uri, String messagePrefix) throws OidcAuthenticationException {
    if (uri == null || !uri.toLowerCase().startsWith("https://")) {
      LOG.error("{} is either null or not HTTPS given: {}", messagePrefix, uri);
      throw new OidcAuthenticationException(String.format("%s is not HTTPS or null: %s", messagePrefix, uri));
    }
  }
}
