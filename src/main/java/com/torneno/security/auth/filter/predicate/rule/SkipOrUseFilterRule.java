/*
 * One rule's answer for a request; an empty Optional lets AbstractFilterPredicate move on to its
 * next rule or fallback.
 */
package com.torneno.security.auth.filter.predicate.rule;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SkipOrUseFilterRule<T> {

  Optional<T> check(HttpServletRequest request, HttpServletResponse response);
}
