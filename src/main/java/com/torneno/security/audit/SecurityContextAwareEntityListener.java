package com.torneno.security.audit;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProviderSpringImpl;

/**
 * Base of the JPA entity listeners that need the current user. Listeners are built by the
 * persistence provider with this no-argument constructor, so the context is read from Spring
 * Security's holder of the current thread.
 */
public abstract class SecurityContextAwareEntityListener {
  private final SecurityContextProviderSpringImpl provider = new SecurityContextProviderSpringImpl();

  public SecurityContextAwareEntityListener() {
  }

  protected SecurityContext getSecurityContext() {
    return provider.get();
  }
}
