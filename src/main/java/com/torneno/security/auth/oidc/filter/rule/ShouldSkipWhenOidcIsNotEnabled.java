/*
 * Rule that skips the OIDC filters whenever OIDC is disabled in configuration and otherwise gives
 * no decision.
 */
package com.torneno.security.auth.oidc.filter.rule;

import com.torneno.security.auth.oidc.OidcConfiguration;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SkipOrUseFilterRule that skips oidc filters if oidc is disabled
 * */
public class ShouldSkipWhenOidcIsNotEnabled implements OidcSkipOrUseFilterRule {
  private static final Logger LOG = LoggerFactory.getLogger(ShouldSkipWhenOidcIsNotEnabled.class);
  private static final String OIDC_ENABLED_LOG_MSG = "Oidc is enabled";
  private static final String OIDC_DISABLED_LOG_MSG = "Skip this filter since OIDC is not enabled";
  private final OidcConfiguration oidcConfiguration;

  public ShouldSkipWhenOidcIsNotEnabled(OidcConfiguration oidcConfiguration){
    this.oidcConfiguration = oidcConfiguration;
  }

  @Override
  public Optional<Boolean> check(HttpServletRequest request, HttpServletResponse response) {
    boolean isOidcEnabled = oidcConfiguration.isEnabled();
    // The enabled or disabled state is logged at debug level on every check.
    LOG.debug(isOidcEnabled ? OIDC_ENABLED_LOG_MSG : OIDC_DISABLED_LOG_MSG);

    // Disabled gives Optional.of(false), meaning skip. Enabled gives Optional.empty(), so this
    // rule does not force use and leaves the decision to the other rules.
    return (!isOidcEnabled) ? Optional.of(false) : Optional.empty();
  }
}
