/*
 * Spring configuration that builds the application's security beans and wires them together by
 * constructor injection. One SecurityContextProvider and one AuthorizationEventLogger are shared
 * by every bean that takes them. Role checks run through aspect beans, while per-target method
 * interceptors come from a factory bean that builds a new interceptor on each call.
 */
package com.torneno.security;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityContextProviderSpringImpl;
import com.torneno.security.auth.activity.UserActivityService;
import com.torneno.security.auth.activity.UserActivityServiceMemImpl;
import com.torneno.security.authz.ActionNameResolverImpl;
import com.torneno.security.authz.ActionNameResolverTargetInterfaceImpl;
import com.torneno.security.authz.AnnotationAuthorizationProvider;
import com.torneno.security.authz.AppianAuthorizationProvider;
import com.torneno.security.authz.AuthorizationEventLogger;
import com.torneno.security.authz.AuthorizationMethodInterceptor;
import com.torneno.security.authz.AuthorizationProvider;
import com.torneno.security.authz.RequiresRoleAuthorizationAspect;
import com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect;
import com.torneno.services.AuthorizationInterceptorProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;

/**
 * Turns on Spring's AspectJ-style auto-proxying. Without it, aspect classes such as the two
 * registered below would exist as plain beans and advise no calls.
 */
@EnableAspectJAutoProxy
@Configuration
public class SecuritySpringConfig {

  /**
   * Default singleton scope, so the aspects and every interceptor built by the factory read the
   * same context provider instance.
   */
  @Bean
  public SecurityContextProvider securityContextProvider() {
    return new SecurityContextProviderSpringImpl();
  }

  @Bean
  public AuthorizationEventLogger authorizationEventLogger() {
    return new AuthorizationEventLogger();
  }

  @Bean @Primary
  public AppianAuthorizationProvider appianAuthorizationProvider(AuthorizationEventLogger authorizationEventLogger) {
    return new AppianAuthorizationProvider(authorizationEventLogger);
  }

  @Bean
  public AnnotationAuthorizationProvider annotationAuthorizationProvider(AuthorizationEventLogger authorizationEventLogger) {
    return new AnnotationAuthorizationProvider(authorizationEventLogger);
  }

  @Bean
  public ActionNameResolverTargetInterfaceImpl actionNameResolverTargetInterfaceImpl() {
    return new ActionNameResolverTargetInterfaceImpl();
  }

  @Bean
  public RequiresRoleAuthorizationAspect requiresRoleAuthorizationAspect(
      AnnotationAuthorizationProvider annotationAuthorizationProvider, SecurityContextProvider securityContextProvider,
      ActionNameResolverTargetInterfaceImpl actionNameResolverTargetInterfaceImpl) {
    return new RequiresRoleAuthorizationAspect(annotationAuthorizationProvider, securityContextProvider,
        actionNameResolverTargetInterfaceImpl);
  }

  /**
   * Spring resolves authzProvider by type when the context starts, and every interceptor the
   * factory builds keeps that one provider.
   */
  @Bean
  public AuthorizationInterceptorProvider authorizationInterceptorProvider(AuthorizationProvider authzProvider,
      SecurityContextProvider secCtxProvider) {
    // This returns a factory. Each call builds a new interceptor for the given target name with
    // its own ActionNameResolverImpl, while all interceptors share the single provider and context
    // beans.
    return (actionTargetName, targetInterface) -> {
      return new AuthorizationMethodInterceptor(authzProvider, secCtxProvider, actionTargetName,
          new ActionNameResolverImpl(targetInterface));
    };
  }

  /**
   * Default singleton scope, so one instance holds user activity for the whole context.
   */
  @Bean
  public UserActivityService userActivityService() {
    return new UserActivityServiceMemImpl();
  }

  /**
   * Receives the same shared context provider that the role-checking aspect uses.
   */
  @Bean
  public EnsureCurrentUserIsSysAdminAspect ensureCurrentUserIsSysAdminAspect(SecurityContextProvider securityContextProvider) {
    return new EnsureCurrentUserIsSysAdminAspect(securityContextProvider);
  }
}
