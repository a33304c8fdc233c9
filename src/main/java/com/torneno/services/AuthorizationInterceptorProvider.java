package com.torneno.services;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * Builds the interceptor that authorizes the calls of a service interface by action name.
 */
@FunctionalInterface
public interface AuthorizationInterceptorProvider {
  MethodInterceptor get(String actionTargetName, Class<?> targetInterface);
}
