/*
 * Computes a per-request verdict of type T on whether a filter applies.
 */
package com.torneno.security.auth.filter.predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FilterPredicate<T> {

  T shouldUseFilter(HttpServletRequest request, HttpServletResponse response);

}
