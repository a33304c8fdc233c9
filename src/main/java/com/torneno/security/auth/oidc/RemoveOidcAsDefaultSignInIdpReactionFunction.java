/*
 * Exposes the manager's removal of OIDC as the default sign-in IdP as a reaction function.
 * Activation ignores its arguments and wraps the manager's boolean result as a Value.
 */
package com.torneno.security.auth.oidc;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.security.auth.OidcSSOsManager;

public class RemoveOidcAsDefaultSignInIdpReactionFunction implements ReactionFunction {

  private final OidcSSOsManager oidcSSOsManager;

  public RemoveOidcAsDefaultSignInIdpReactionFunction(OidcSSOsManager oidcSSOsManager) {
    this.oidcSSOsManager = oidcSSOsManager;
  }

  @Override
  public String getKey() {
    // The name under which this function is exposed; callers that use the old name stop matching
    // if it changes.
    return "removeOidcAsDefaultSignInIdp";
  }

  @Override
  public Value activate(Value[] args) {
    return Type.getBooleanValue(oidcSSOsManager.removeOidcAsDefaultSignInIdp());
  }
}
