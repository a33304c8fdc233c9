/*
 * Walks the subclass's rules in list order; the first rule returning a present result decides the
 * request, otherwise a subclass-supplied fallback applies.
 */
package com.torneno.security.auth.filter.predicate;

import com.torneno.security.auth.filter.predicate.rule.SkipOrUseFilterRule;

import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractFilterPredicate<T> implements FilterPredicate<T> {

  /**
   * Order matters: an earlier rule's answer hides all later ones.
   */
  protected abstract List<? extends SkipOrUseFilterRule<T>> getRules();

  protected abstract T getFallBackResult();

  @Override
  public T shouldUseFilter(HttpServletRequest request, HttpServletResponse response) {
    for (SkipOrUseFilterRule<T> rule : getRules()) {
      Optional<T> result = rule.check(request, response);
      if (result.isPresent()) {
        return result.get();
      }
    }
    // Reached when every rule returns empty, including when the rule list is empty.
    return getFallBackResult();
  }
}
