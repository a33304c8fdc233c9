/*
 * Pairs a marker annotation with a before-advice. The AspectJ pointcut matches any method carrying
 * the annotation and runs the check ahead of the method body, so a refused call never reaches it.
 * The check reads the current security context from the injected provider each time it runs.
 */
package com.torneno.security.user.service;

import com.torneno.security.auth.SecurityContextProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.security.access.AccessDeniedException;

/**
 * Refuses a call to a method marked {@link RequiresCurrentUserToBeSysAdmin} unless the current user
 * is a system administrator.
 */
@Aspect
public class EnsureCurrentUserIsSysAdminAspect {

  /**
   * RUNTIME retention keeps the annotation visible when methods are matched against the pointcut
   * at run time.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface RequiresCurrentUserToBeSysAdmin {
  }

  private final SecurityContextProvider scp;

  public EnsureCurrentUserIsSysAdminAspect(SecurityContextProvider scp) {
    this.scp = scp;
  }

  /**
   * The annotation is named by its fully qualified name in this string, so renaming or moving the
   * nested type means editing the string as well.
   */
  @Before("@annotation(com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect.RequiresCurrentUserToBeSysAdmin)")
  public void ensureSysAdmin() {
    if (!scp.get().isSysAdmin()) {
      throw new AccessDeniedException("Only a system administrator may do this: " + scp.get().getName());
    }
  }
}
