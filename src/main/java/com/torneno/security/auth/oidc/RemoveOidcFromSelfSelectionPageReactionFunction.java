/*
 * Exposes one reaction under a fixed key; activating it makes the shared OIDC SSO manager remove
 * its self-selection link.
 */
package com.torneno.security.auth.oidc;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.security.auth.OidcSSOsManager;

public class RemoveOidcFromSelfSelectionPageReactionFunction implements ReactionFunction {

  private final OidcSSOsManager oidcSSOsManager;

  public RemoveOidcFromSelfSelectionPageReactionFunction(OidcSSOsManager oidcSSOsManager) {
    this.oidcSSOsManager = oidcSSOsManager;
  }

  @Override
  public String getKey() {
    return "removeOidcFromSelfSelectionPage";
  }

  @Override
  public Value activate(Value[] args) {
    oidcSSOsManager.removeOidcAsSelfSelectionLink();

    // Success is reported whatever the removal did.
    return Value.TRUE;
  }
}
