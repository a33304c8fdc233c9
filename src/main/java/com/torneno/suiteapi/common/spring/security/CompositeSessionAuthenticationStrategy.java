/*
 * Combines a list of session strategies into one SessionAuthenticationStrategy. On each sign-in it
 * calls them one after another in the list's order.
 */
package com.torneno.suiteapi.common.spring.security;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

/**
 * Runs several session strategies after a sign-in, in list order; the first failure stops the rest.
 */
public class CompositeSessionAuthenticationStrategy implements SessionAuthenticationStrategy {

  private final List<SessionAuthenticationStrategy> strategies;

  public CompositeSessionAuthenticationStrategy(List<SessionAuthenticationStrategy> strategies) {
    // The list is held as passed. Later changes made through the caller's reference change what
    // runs.
    this.strategies = strategies;
  }

  @Override
  public void onAuthentication(Authentication authentication, HttpServletRequest request, HttpServletResponse response)
      throws SessionAuthenticationException {
    // An exception from any strategy propagates immediately, so later strategies are skipped. An
    // empty list does nothing, and a null list throws NullPointerException here.
    for (SessionAuthenticationStrategy strategy : strategies) {
      strategy.onAuthentication(authentication, request, response);
    }
  }
}
