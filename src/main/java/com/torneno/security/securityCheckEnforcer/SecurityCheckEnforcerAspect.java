package com.torneno.security.securityCheckEnforcer;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the checker instances, the pointcut to guard, and how to read metadata from a
 * method. Methods or classes marked SkipAnnotationBasedSecurityCheck are left out.
 */
@Aspect
public abstract class SecurityCheckEnforcerAspect<T> {
  private static final Logger LOG = LoggerFactory.getLogger(SecurityCheckEnforcerAspect.class);

  public abstract List<T> getSecurityCheckers();

  /**
   * Subclasses annotate this with the pointcut that selects the methods to guard.
   */
  public abstract void packagePointCut();

  @Pointcut("!@annotation(com.torneno.security.securityCheckEnforcer.SkipAnnotationBasedSecurityCheck)")
  public void excludeMethodsPointCut() {}

  @Pointcut("!within(@com.torneno.security.securityCheckEnforcer.SkipAnnotationBasedSecurityCheck *)")
  public void excludeClassPointCut() {}

  /**
   * Must not return null for a guarded method, because invokeSecurityCheck rejects null with
   * NullPointerException.
   */
  public abstract SecurityCheckAnnotationMetadata getAnnotationData(Method method);

  /**
   * Wraps calls to entry-points and forwards them to the resolved {@link SecurityChecker}.
   */
  @Around("packagePointCut() && excludeClassPointCut() && excludeMethodsPointCut()")
  public Object invokeSecurityCheck(final ProceedingJoinPoint joinPoint) {
    Method implMethod;

    try {
      implMethod = getImplMethod(joinPoint);
    } catch (NoSuchMethodException e) {
      // If the target class does not itself declare the method, the call is rejected.
      throw noSecurityCheckException(((MethodSignature) joinPoint.getSignature()).getMethod());
    }

    SecurityCheckAnnotationMetadata securityCheckAnnotationMetadata = Objects.requireNonNull(getAnnotationData(implMethod));
    int parameterIndex = securityCheckAnnotationMetadata.parameterIndex();
    Object[] args = joinPoint.getArgs();

    // parameterIndex must point at an existing argument even when the return value is checked,
    // since the argument is read either way.
    if (args == null || args.length <= parameterIndex) {
      throw new IllegalArgumentException("Invalid parameter index: " + parameterIndex);
    }

    Object parameter = args[parameterIndex];
    boolean enforceBeforeMethodExecution = securityCheckAnnotationMetadata.enforceBeforeMethodExecution();
    SecurityChecker securityChecker = resolveSecurityChecker(implMethod);

    try {
      // Checked before the call, a failure stops the method from running. Checked after, the
      // method has already run and any side effects remain if its result fails.
      if (enforceBeforeMethodExecution) {
        securityChecker.check(parameter, securityCheckAnnotationMetadata);
        return proceedJoinPoint(joinPoint);
      } else {
        Object result = proceedJoinPoint(joinPoint);
        securityChecker.check(result, securityCheckAnnotationMetadata);
        return result;
      }

    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      // Only these two denials are logged and rethrown unchecked; other exceptions from the
      // checker propagate unchanged.
      LOG.error("Security check failed for method: {} Exception: {}", implMethod.getName(), e.getMessage());
      throw new AppianRuntimeException(e);
    }
  }

  /** pulls the method corresponding to the current `joinPoint`
   * from the `targetClass`.
   *
   * using this, we are able verify the annotations on the exact
   * implementation method, even when joinPoint.getSignature() is an interface method.
   * Note: this does not handle default interface method implementations.
   * */
  public Method getImplMethod(final ProceedingJoinPoint joinPoint) throws NoSuchMethodException {
    MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
    Method declaredMethod = methodSignature.getMethod();
    // getDeclaredMethod sees only methods declared directly on that class, not inherited ones, and
    // throws NoSuchMethodException otherwise.
    return joinPoint.getTarget().getClass().getDeclaredMethod(
        declaredMethod.getName(),
        declaredMethod.getParameterTypes()
    );
  }

  /**
   * Find the security checker that handles the given method
   *
   * @throws UnsupportedOperationException if a Security Checker can't be found for the method
   */
  public SecurityChecker resolveSecurityChecker(Method method) {
    List<T> checkers = getSecurityCheckers();

    String errorMessage = "No Security Checker class found for this method: " + method.getName();
    // Metadata is read only when there are checkers to choose from.
    SecurityCheckAnnotationMetadata securityCheckAnnotationMetadata = checkers == null || checkers.isEmpty() ? null : getAnnotationData(method);

    if (checkers == null || checkers.isEmpty() || securityCheckAnnotationMetadata == null) {
      throw new UnsupportedOperationException(errorMessage);
    }

    Class<? extends SecurityChecker> checkerClass = securityCheckAnnotationMetadata.securityChecker();
    // Matches on simple class name, not the fully qualified one; if several match, any one may be
    // returned.
    return (SecurityChecker) checkers.stream()
        .filter(checker -> checker.getClass().getSimpleName().equals(checkerClass.getSimpleName()))
        .findAny()
        .orElseThrow(() -> new UnsupportedOperationException(errorMessage));
  }

  /**
   * Required because proceed is a blessed AspectJ method, and usually declared to throw Throwable.
   *
   * @throws AppianRuntimeException if joinPoint.proceed throws
   * @param joinPoint The joinPoint to proceed,
   * @return the object returned by proceed.
   */
  private static Object proceedJoinPoint(final ProceedingJoinPoint joinPoint) throws AppianRuntimeException {
    try {
      // Every Throwable, including errors, is logged and rewrapped with GENERIC_ERROR.
      return joinPoint.proceed();
    } catch (Throwable e) {
      LOG.error("Failed to proceed from security check", e);
      throw new AppianRuntimeException(e, ErrorCode.GENERIC_ERROR, new Object[0]);
    }
  }

  /**
   * Only builds the exception; callers decide whether to throw it.
   */
  public static UnsupportedOperationException noSecurityCheckException(Method method) {
    return new UnsupportedOperationException(
        "No Security Check annotation specified for this method. Add SkipAnnotationBasedSecurityCheck" +
            " annotation if you don't want to add security check for this " +
            " method. Method name: " + method.getName()
    );
  }

}
