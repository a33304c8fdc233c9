package com.torneno.security.authz;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Names a call "fully.qualified.InterfaceName.methodName" after the interface it is made through.
 */
public class ActionNameResolverImpl implements ActionNameResolver {

  private final Class<?> targetInterface;

  public ActionNameResolverImpl(Class<?> targetInterface) {
    this.targetInterface = targetInterface;
  }

  @Override
  public String getActionName(MethodInvocation invocation) {
    return targetInterface.getName() + "." + invocation.getMethod().getName();
  }
}
