/*
 * Gives the shared filter predicate base a fixed list of OIDC rules and a fallback result of
 * false; the evaluation itself lives in the base class.
 */
package com.torneno.security.auth.oidc.filter.predicate;

import com.torneno.security.auth.filter.predicate.AbstractFilterPredicate;
import com.torneno.security.auth.oidc.filter.rule.OidcSkipOrUseFilterRule;

import java.util.List;

/**
 * Oidc Filter Predicate Implementation that evaluates a list of Oidc Rules
 * */
public class OidcRuleBackedFilterPredicate extends AbstractFilterPredicate<Boolean> {
  /**
   * Kept as the exact list passed in, so its order is the order the caller supplied.
   */
  private final List<OidcSkipOrUseFilterRule> rules;

  public OidcRuleBackedFilterPredicate(List<OidcSkipOrUseFilterRule> rules){
    this.rules = rules;
  }

  @Override
  protected List<OidcSkipOrUseFilterRule> getRules() {
    return this.rules;
  }

  @Override
  protected Boolean getFallBackResult() {
    // Fallback value supplied to the base class, the same value the rules return to mean skip.
    return false;
  }
}
