/*
 * Rule that forces the OIDC filters to be used when the manager reports that the self-selection
 * sign-in page is in use, and otherwise makes no decision.
 */
package com.torneno.security.auth.oidc.filter.rule;

import com.torneno.security.auth.OidcSSOsManager;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SkipOrUseFilterRule that checks if self-select login option is enabled on sign-in page
 * */
public class ShouldUseWhenSelfSelectLoginOptionIsEnabled implements OidcSkipOrUseFilterRule {
  private static final Logger LOG = LoggerFactory.getLogger(ShouldUseWhenSelfSelectLoginOptionIsEnabled.class);

  private final OidcSSOsManager oidcSSOsManager;

  public ShouldUseWhenSelfSelectLoginOptionIsEnabled(OidcSSOsManager oidcSSOsManager){
    this.oidcSSOsManager = oidcSSOsManager;
  }

  @Override
  public Optional<Boolean> check(HttpServletRequest request, HttpServletResponse response) {
    // When self-selection is off, the result is empty rather than skip, so other rules still
    // decide.
    if (oidcSSOsManager.shouldUseSelfSelectionPage()) {
      LOG.debug("Self selection was enabled. Oidc Filter will redirect user to select which option to sign-in.");

      return Optional.of(true);
    }

    return Optional.empty();
  }
}
