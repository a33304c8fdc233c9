package com.torneno.security.authz;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * An AspectJ join point seen as an AOP Alliance method invocation, so that an aspect can hand it
 * to the authorization interceptor and providers.
 */
public class MethodInvocationPJPWrapper implements MethodInvocation {

  private final ProceedingJoinPoint pjp;

  public MethodInvocationPJPWrapper(ProceedingJoinPoint pjp) {
    this.pjp = pjp;
  }

  public ProceedingJoinPoint getPjp() {
    return pjp;
  }

  @Override
  public Method getMethod() {
    return ((MethodSignature) pjp.getSignature()).getMethod();
  }

  @Override
  public Object[] getArguments() {
    return pjp.getArgs();
  }

  @Override
  public Object proceed() throws Throwable {
    return pjp.proceed();
  }

  @Override
  public Object getThis() {
    return pjp.getTarget();
  }

  @Override
  public AccessibleObject getStaticPart() {
    return getMethod();
  }
}
