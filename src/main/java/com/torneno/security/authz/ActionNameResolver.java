package com.torneno.security.authz;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Names the action that a method call performs, as the role-to-action mapping knows it.
 */
public interface ActionNameResolver {
  String getActionName(MethodInvocation invocation);
}
