package com.torneno.security.securityCheckEnforcer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@code @}SkipAnnotationBasedSecurityCheck indicates that the `target` method
 * should not be validated by {@link SecurityCheckEnforcerAspect}.
 * <p>
 * use this annotation at the top of any method that shouldn't be checked, or
 * on a class or interface to skip all validation for all its methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface SkipAnnotationBasedSecurityCheck {
}
