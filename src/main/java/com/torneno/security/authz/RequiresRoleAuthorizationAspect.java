package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContextProvider;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Authorizes every call to a bean of an {@code @AuthzTargetInterface} interface: the
 * {@code @RequiresRole} found on it decides (through {@link AnnotationAuthorizationProvider}), the
 * action being named after the annotated interface. The pointcut names the interfaces (AspectJ's
 * annotated-supertype pattern does not select the implementing beans): today OidcSettingsCfgDao.
 */
@Aspect
public class RequiresRoleAuthorizationAspect {

  private final AuthorizationMethodInterceptor interceptor;

  public RequiresRoleAuthorizationAspect(AnnotationAuthorizationProvider provider,
      SecurityContextProvider secCtxProvider, ActionNameResolverTargetInterfaceImpl actionNameResolver) {
    this.interceptor = new AuthorizationMethodInterceptor(provider, secCtxProvider, "method", actionNameResolver);
  }

  @Around("target(com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfgDao)")
  public Object authorize(ProceedingJoinPoint pjp) throws Throwable {
    return interceptor.invoke(new MethodInvocationPJPWrapper(pjp));
  }
}
