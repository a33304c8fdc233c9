/*
 * Exposes the OIDC manager's self-selection link cleanup as a reaction function registered under a
 * fixed key. It converts expression arguments into plain Java values and wraps the manager's
 * result back into a boolean Value.
 */
package com.torneno.security.auth.oidc;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.security.auth.OidcSSOsManager;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class CheckAndRemoveOidcFromSelfSelectionLinksReactionFunction implements ReactionFunction {

  private static final String REACTION_FUNCTION_KEY = "checkAndRemoveOidcFromSelfSelectionLinksReactionFunction";

  private final OidcSSOsManager oidcSsoManager;

  public CheckAndRemoveOidcFromSelfSelectionLinksReactionFunction(OidcSSOsManager oidcSSOsManager) {
    this.oidcSsoManager = oidcSSOsManager;
  }

  @Override
  public String getKey() {
    return REACTION_FUNCTION_KEY;
  }

  @Override
  public Value activate(Value[] args) {
    // Exactly two arguments are required: an enabled flag and an array of provider identifiers.
    ParameterCountException.check(args, 2, 2);
    boolean oidcEnabled = args[0].booleanValue();
    // The second argument must hold a Variant array or the cast fails; each element is stringified
    // into a set, so duplicates collapse.
    Set<String> removedOidcIdps = Arrays.stream((Variant[]) args[1].getValue()).map(value -> value.toString())
        .collect(Collectors.toSet());
    return Type.getBooleanValue(oidcSsoManager.checkAndRemoveOidcFromSelfSelectionLinks(oidcEnabled, removedOidcIdps));
  }


}
