/*
 * After each bean is initialized, it sets an empty role prefix on the two Spring Security
 * expression handlers and the servlet-API request filter, and returns every bean unchanged
 * otherwise.
 */
package com.torneno.security.auth;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.PriorityOrdered;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.web.access.expression.DefaultWebSecurityExpressionHandler;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestFilter;

/**
 * Removes the "ROLE_" prefix that Spring Security adds to role names, so that roles are matched by
 * the names the platform gives them.
 */
public class DefaultRolesPrefixPostProcessor implements BeanPostProcessor, PriorityOrdered {

  /**
   * With an empty prefix, hasRole('X') and isUserInRole("X") check the authority "X" exactly as
   * named.
   */
  private static final String NO_PREFIX = "";

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    if (bean instanceof DefaultMethodSecurityExpressionHandler) {
      ((DefaultMethodSecurityExpressionHandler) bean).setDefaultRolePrefix(NO_PREFIX);
    }
    if (bean instanceof DefaultWebSecurityExpressionHandler) {
      ((DefaultWebSecurityExpressionHandler) bean).setDefaultRolePrefix(NO_PREFIX);
    }
    if (bean instanceof SecurityContextHolderAwareRequestFilter) {
      ((SecurityContextHolderAwareRequestFilter) bean).setRolePrefix(NO_PREFIX);
    }
    // Beans of other types pass through unchanged. The same instance is returned, never a proxy.
    return bean;
  }

  @Override
  public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
    // Nothing happens before initialization, so the prefix is set after the bean's own setup.
    return bean;
  }

  @Override
  public int getOrder() {
    // As a PriorityOrdered post-processor, it is registered ahead of ordinary post-processors.
    return PriorityOrdered.HIGHEST_PRECEDENCE;
  }
}
