/*
 * Resolves a registration id to a Spring Security ClientRegistration built from stored OIDC
 * settings, looked up by friendly name, with a test-mode shortcut ahead of the lookup. Settings
 * flagged dynamic are expanded from the issuer's discovery metadata, and their discovered
 * endpoints are then checked for an HTTPS scheme. Other settings are assembled field by field from
 * the stored endpoints. Each lookup rereads the settings and decrypts the client secret again.
 * Missing settings and build failures both surface as OAuth2AuthenticationException.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.auth.oidc.test.OidcTestStateManager;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;

public class AppianOidcClientRegistrationRepository implements ClientRegistrationRepository {

  private static final Logger LOG = LoggerFactory.getLogger(AppianOidcClientRegistrationRepository.class);

  private final OidcSettingsService oidcSettingsService;

  private final OidcTestStateManager oidcTestStateManager;

  private final OidcEncryptionService oidcEncryptionService;

  public AppianOidcClientRegistrationRepository(
      OidcEncryptionService oidcEncryptionService,
      OidcSettingsService oidcSettingsService,
      OidcTestStateManager oidcTestStateManager) {
    this.oidcEncryptionService = oidcEncryptionService;
    this.oidcSettingsService = oidcSettingsService;
    this.oidcTestStateManager = oidcTestStateManager;
  }

  @Override
  public ClientRegistration findByRegistrationId(String registrationId) {

    LOG.debug("Attempting to find registrationId: {}", registrationId);

    // While the test state manager is active, its registration is returned for any id, skipping
    // the settings lookup and the HTTPS check.
    if (oidcTestStateManager.shouldUseTestData()) {
      return oidcTestStateManager.getTestClientRegistration();
    }

    Optional<OidcSettings> optionalOidcSettings = oidcSettingsService.getOidcSettingsByFriendlyName(registrationId);
    if (optionalOidcSettings.isPresent()) {

      OidcSettings oidcSettings = optionalOidcSettings.get();

      try {
        // Exceptions from discovery, decryption, building or the HTTPS check land in the catch
        // below, where they are logged and rethrown wrapped in an OAuth2AuthenticationException,
        // so callers see one exception type.
        if (oidcSettings.isDynamic()) {
          ClientRegistration clientRegistration = createDynamicClientRegistration(optionalOidcSettings.get());
          verifyIfNotHttps(clientRegistration);
          return clientRegistration;
        } else {
          return createCoreClientRegistration(optionalOidcSettings.get());
        }
      } catch (Exception e) {
        LOG.error("Issue building ClientRegistration.", e);
        throw new OAuth2AuthenticationException(new OAuth2Error("Issue building ClientRegistration"), e);
      }
    } else {
      LOG.error("No OIDC settings found: {} ", registrationId);
      throw new OAuth2AuthenticationException(new OAuth2Error("No OIDC settings found."));
    }
  }

  /**
   * Builds an authorization-code registration from the stored endpoints alone. Spring Security
   * expands the {baseUrl} placeholder in the redirect URI from the incoming request, and the
   * principal name comes from the sub claim.
   */
  private ClientRegistration createCoreClientRegistration(OidcSettings oidcSettings) {

    ClientRegistration.Builder builder = ClientRegistration.withRegistrationId(oidcSettings.getFriendlyName())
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
        .userNameAttributeName("sub");
    return builder.build();

  }

  /**
   * fromOidcIssuerLocation fetches the issuer's OpenID discovery metadata to fill in endpoints,
   * grant type and JWK set URI. The stored client id, decrypted secret, friendly name, redirect
   * URI and scopes then override what the builder was seeded with.
   */
  private ClientRegistration createDynamicClientRegistration(OidcSettings oidcSettings) {

    ClientRegistration.Builder builder = ClientRegistrations.fromOidcIssuerLocation(oidcSettings.getIssuerUri())
        .clientId(oidcSettings.getClientId())
        .clientSecret(oidcEncryptionService.decryptFromString(oidcSettings.getClientSecret()))
        .registrationId(oidcSettings.getFriendlyName())
        .redirectUri("{baseUrl}/oidc/callback")
        .scope(OidcCommon.parseScopes(oidcSettings.getScopes()));
    return builder.build();

  }

  /**
   * Issuer, authorization, token and JWK set URIs must all be present and HTTPS. The user-info
   * endpoint is checked only when present, because discovery metadata may omit it.
   */
  private void verifyIfNotHttps(ClientRegistration clientRegistration) throws OidcAuthenticationException {

    checkIfHttp(clientRegistration.getProviderDetails().getIssuerUri(), "IssuerURI");
    checkIfHttp(clientRegistration.getProviderDetails().getAuthorizationUri(), "AuthorizationURI");
    checkIfHttp(clientRegistration.getProviderDetails().getTokenUri(), "TokenURI");
    checkIfHttp(clientRegistration.getProviderDetails().getJwkSetUri(), "JWKSetURI");

    if (clientRegistration.getProviderDetails().getUserInfoEndpoint() != null && clientRegistration.getProviderDetails().getUserInfoEndpoint().getUri() != null) {
      checkIfHttp( clientRegistration.getProviderDetails().getUserInfoEndpoint().getUri(), "UserInfoEndpointURI");
    }

  }

  private void checkIfHttp(String uri, String messagePrefix) throws OidcAuthenticationException {

    if (uri == null || !uri.toLowerCase().startsWith("https://")) {
      LOG.error("{} is either null or not HTTPS given: {}", messagePrefix, uri);
      throw new OidcAuthenticationException(String.format("%s is not HTTPS or null: %s", messagePrefix, uri));
    }
  }

}
