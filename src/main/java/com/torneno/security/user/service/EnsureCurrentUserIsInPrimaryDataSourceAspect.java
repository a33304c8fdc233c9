package com.torneno.security.user.service;

import com.torneno.security.auth.SecurityContextProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Refuses a call to a method marked {@link RequiresCurrentUserInPrimaryDataSource} when the current
 * user has no row in the primary data source. The program has one database, so this is the check
 * that the current user is a stored user.
 */
@Aspect
public class EnsureCurrentUserIsInPrimaryDataSourceAspect {

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface RequiresCurrentUserInPrimaryDataSource {
  }

  private final SecurityContextProvider scp;

  public EnsureCurrentUserIsInPrimaryDataSourceAspect(SecurityContextProvider scp) {
    this.scp = scp;
  }

  @Before("@annotation(com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource)")
  public void ensureUserInPrimaryDataSource() {
    if (scp.get().isUserRefNull()) {
      throw new IllegalStateException("The current user has no row in the primary data source: " + scp.get().getName());
    }
  }
}
