/*
 * Rule that decides from the auth provider named in the sign-in query. It returns use when that
 * name is an OIDC provider, skip for any other non-empty name, and no decision when no name is
 * given. The feature toggle chooses how a name counts as OIDC: by looking up OIDC settings for it,
 * or by comparing it with the literal "oidc".
 */
package com.torneno.security.auth.oidc.filter.rule;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.oidc.AuthProviderFromQueryUtils;
import com.torneno.security.auth.oidc.OidcFriendlyNameCheck;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SkipOrUseFilterRule that actives oidc filters when the oidc friendly name is provided in the login query parameter
 * and skips them when another auth type is provided
 * */
public class ShouldUseWhenSignInQueryParamIsOidcFriendlyName implements OidcSkipOrUseFilterRule {
  private static final Logger LOG = LoggerFactory.getLogger(ShouldUseWhenSignInQueryParamIsOidcFriendlyName.class);
  private final FeatureToggleClient featureToggleClient;
  private final OidcFriendlyNameCheck oidcFriendlyNameCheck;

  public ShouldUseWhenSignInQueryParamIsOidcFriendlyName(
          FeatureToggleClient featureToggleClient, OidcFriendlyNameCheck oidcFriendlyNameCheck) {
    this.featureToggleClient = featureToggleClient;
    this.oidcFriendlyNameCheck = oidcFriendlyNameCheck;
  }

  @Override
  public Optional<Boolean> check(HttpServletRequest request, HttpServletResponse response) {
    String authType = AuthProviderFromQueryUtils.getAuthProvider(request);
    // A null or empty value falls through and returns empty at the end.
    if (authType != null && !authType.isEmpty()){
      final boolean isOidcFriendlyName;
      // With the toggle on, any name that has OIDC settings counts. With it off, only "oidc"
      // counts, ignoring case. For example, "OIDC" with the toggle off gives use, while "okta1"
      // with the toggle off gives skip even if settings exist for it.
      if (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) {
        isOidcFriendlyName = oidcFriendlyNameCheck.isOidcSettingsPresent(authType);
        LOG.debug("{} auth type is oidc: {}", authType, isOidcFriendlyName);
      } else {
        isOidcFriendlyName = "oidc".equalsIgnoreCase(authType);
        LOG.debug("{} auth type equals friendly name {}: {}", authType, "oidc", isOidcFriendlyName);
      }

      if (isOidcFriendlyName){
        LOG.debug("Use this filter since auth type is an OIDC friendly name");

        return Optional.of(true);
      } else {
        LOG.debug("Skip this filter since auth type is set but not an OIDC friendly name, auth type: {}", authType);

        // Unlike most of these rules, a non-matching value returns an explicit skip rather than
        // empty, so any non-OIDC provider named in the query produces a skip result.
        return Optional.of(false);
      }
    }
    LOG.debug("Value for signin query param is null or empty, value: '{}'", authType);

    return Optional.empty();
  }
}
