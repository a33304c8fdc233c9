/*
 * Decides for each request whether the OIDC sign-in filter should act, and which client
 * registration id it should use. shouldUseFilter first skips when the OIDC toggle or configuration
 * is off or the user is already authenticated. It then accepts the callback URI, and finally looks
 * at the "signin" query parameter, or at the default sign-in IdP when there is none. When the
 * "ae.pev.multiple-oidc-providers" toggle is on, the parameter is a friendly name checked against
 * stored settings; when it is off, only the literal "oidc" counts and the registration id is
 * fixed.
 */
package com.torneno.security.auth.oidc;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class OidcFilterPredicate {

  public static final String AUTH_PROVIDER_QUERY_PARAM = "signin";

  private static final Logger LOG = LoggerFactory.getLogger(OidcFilterPredicate.class);

  private final OidcSuiteConfiguration oidcSuiteConfiguration;
  private final FeatureToggleClient featureToggleClient;
  private final OidcConfiguration oidcConfiguration;
  private final OidcSSOsManager oidcSSOsManager;
  private final OidcSettingsService oidcSettingsService;
  private final OidcFriendlyNameCheck oidcFriendlyNameCheck;

  public OidcFilterPredicate(
      final OidcSuiteConfiguration oidcSuiteConfiguration,
      final FeatureToggleClient featureToggleClient,
      final OidcConfiguration oidcConfiguration,
      final OidcSSOsManager oidcSSOsManager,
      final OidcSettingsService oidcSettingsService,
      final OidcFriendlyNameCheck oidcFriendlyNameCheck) {
    this.oidcSuiteConfiguration = oidcSuiteConfiguration;
    this.featureToggleClient = featureToggleClient;
    this.oidcConfiguration = oidcConfiguration;
    this.oidcSSOsManager = oidcSSOsManager;
    this.oidcSettingsService = oidcSettingsService;
    this.oidcFriendlyNameCheck = oidcFriendlyNameCheck;
  }

  public boolean shouldUseFilter(HttpServletRequest request, HttpServletResponse response) {
    // Read once up front, so the skip decision and the log report the same authentication state.
    boolean isAuthenticated = isAuthenticated();
    if (!featureToggleClient.isFeatureEnabled("ae.data-integrations.oidc-auth-code")
        || !oidcConfiguration.isEnabled()
        || isAuthenticated) {
      // The log queries the toggle and configuration a second time, so its values come from a
      // separate read, not from the one that drove the branch.
      LOG.debug(
          "NOT using OIDC filter. Criteria: OIDC FT disabled: {}, oidcConfiguration disabled: {}, isAuthenticated: {}",
          !featureToggleClient.isFeatureEnabled("ae.data-integrations.oidc-auth-code"),
          !oidcConfiguration.isEnabled(),
          isAuthenticated);
      return false;
    }
    // Checked before the "signin" parameter, so a callback URI is used whatever its query string
    // holds.
    if (isOidcCallbackUri(request)) {
      LOG.debug("Using OIDC filter since incoming request is OIDC Callback URI");
      return true;
    }
    String authType = getQueryParamStringValue(AUTH_PROVIDER_QUERY_PARAM, request);
    // Without a "signin" parameter the filter is skipped when either check below holds.
    if (authType == null) {
      //If OIDC isn't default sign in IDP, don't redirect to sign in page with IDP hint
      if (oidcSSOsManager.isDefaultSignInIdpNotSet() || !oidcSSOsManager.isOidcDefaultSignInIdp()) {
        LOG.info("OIDC is enabled but is not the default sign-in. Skip to next filter.");
        return false;
      } else {
        return true;
      }
    } else {
      // The parameter name matches ignoring case, but with the toggle off the value must be
      // exactly "oidc": "?SignIn=oidc" gives true and "?signin=OIDC" gives false.
      return featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")
          ? oidcFriendlyNameCheck.isOidcSettingsPresent(authType) : authType.equals("oidc");
    }
  }

  private boolean isAuthenticated() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    return authentication != null && authentication.isAuthenticated();
  }

  public boolean isOidcCallbackUri(HttpServletRequest request) {
    return OidcCommon.isOidcCallbackUri(
        oidcSuiteConfiguration.getBaseUri(),
        request.getRequestURI());
  }

  /**
   * The response is not used. With the toggle on, a missing parameter yields the default sign-in
   * IdP and an unknown name yields an empty string.
   */
  public String getRegistrationId(HttpServletRequest request, HttpServletResponse response) {
    if (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) {
      return validateFriendlyName(getQueryParamStringValue(AUTH_PROVIDER_QUERY_PARAM, request));
    }
    return "oidc";
  }

  /**
   * Parses the raw query string as UTF-8 and returns the value of the first pair whose name equals
   * param, ignoring case. For example, "?signin=a&SIGNIN=b" gives "a". Returns null when no pair
   * matches.
   */
  private static String getQueryParamStringValue(String param, HttpServletRequest httpRequest) {
    List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(httpRequest.getQueryString(), Charset.forName("UTF-8"));
    for (NameValuePair nameValuePair : nameValuePairs) {
      if (nameValuePair.getName().equalsIgnoreCase(param)) {
        return nameValuePair.getValue();
      }
    }
    return null;
  }

  /**
   * Skips settings with an empty friendly name and compares the rest ignoring case. It returns the
   * stored spelling, so "Main" against a stored "MAIN" gives "MAIN". The first match wins, and no
   * match gives "".
   */
  private String validateFriendlyName(String authProvider) {

    if (authProvider == null) {
      return oidcSSOsManager.getDefaultSignInIdp();
    }
    Optional<String> setting = oidcSettingsService.getAllOidcSettings()
        .stream()
        .filter(settings -> StringUtils.isNotEmpty(settings.getFriendlyName()))
        .filter(settings -> authProvider.equalsIgnoreCase(settings.getFriendlyName()))
        .map(OidcSettings::getFriendlyName)
        .findFirst();
    return setting.orElse("");
  }
}
