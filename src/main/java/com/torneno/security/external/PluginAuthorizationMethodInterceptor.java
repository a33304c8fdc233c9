/*
 * Guards calls on an intercepted object made on behalf of plugin code. Each call first resolves
 * the calling plugin's key and refuses any method that Object declares publicly. It then passes
 * the key and the call's arguments to the security checker, and proceeds to the real method only
 * if the checker returns without throwing.
 */
package com.torneno.security.external;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * {@link MethodInterceptor} that checks the calling plugin's permissions before
 * a method is invoked.
 */

public class PluginAuthorizationMethodInterceptor implements MethodInterceptor {

  private final SecurityChecker securityChecker;
  private final PluginKeyProvider pluginKeyProvider;

  /**
   * Holds every public method declared by Object (equals, hashCode, toString, getClass and so on);
   * shared by all instances and filled once.
   */
  private static Set<Method> notAllowedMethods = new HashSet<>(
      Arrays.asList(Object.class.getMethods()));

  public PluginAuthorizationMethodInterceptor(SecurityChecker securityChecker, PluginKeyProvider pluginKeyProvider) {
    this.securityChecker = securityChecker;
    this.pluginKeyProvider = pluginKeyProvider;
  }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    String pluginKey = pluginKeyProvider.getPluginKey();
    if(notAllowedMethods.contains(invocation.getMethod())) {
      throw new AppianRuntimeException(ErrorCode.PLUGIN_METHOD_SECURITY_EXCEPTION, new Object[] {pluginKey, invocation.getMethod().getName()});
    }
    // A refusal arrives as an exception, so the boolean result is ignored; the key may be null
    // when no plugin owns the context class loader.
    securityChecker.checkPermissions(pluginKey, invocation.getArguments());
    return invocation.proceed();
  }
}
