package com.torneno.security.authz.annotation;

import com.torneno.security.authz.SystemRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate that an entry point requires a role for a specific {@link SystemRole}. This annotation can be used
 * on a method or class.
 * <p>
 * Set {@code allowForSysAdmins} to allow System Administrators to access.
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface RequiresRole {

  // Roles that grant access; with @Inherited, a class-level use also applies to subclasses.
  SystemRole[] value();

  // When true, System Administrators are let through even without a listed role.
  boolean allowForSysAdmins() default false;

}
