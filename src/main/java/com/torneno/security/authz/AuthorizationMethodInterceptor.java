package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContextProvider;

import javax.annotation.Nonnull;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Thin AOP Alliance adapter; all authorization and re-entrancy handling lives in
 * AuthorizationMethodInvocation.
 */
public class AuthorizationMethodInterceptor implements MethodInterceptor {

    private final AuthorizationMethodInvocation authorizationMethodInvocation;

    /**
     * Listeners are held statically, so registering here affects every interceptor loaded by the
     * same class loader.
     */
    public static void registerEventListener(AuthzEventListener eventListener) {
        AuthorizationMethodInvocation.registerEventListener(eventListener);
    }

    public AuthorizationMethodInterceptor(
        AuthorizationProvider authorizationProvider,
        SecurityContextProvider secCtxProvider,
        String actionTargetName,
        ActionNameResolver actionNameResolver
    ) {
        this.authorizationMethodInvocation = new AuthorizationMethodInvocation(
            authorizationProvider,
            secCtxProvider,
            actionTargetName,
            actionNameResolver
        );
    }

    /**
     * Authorizes the intercepted method invocation and then proceeds with it.
     *
     * @param invocation MethodInvocation for which Authz is being checked
     * @return the results of calling {@code invocation.proceed()}
     */
    @Override
    public Object invoke(@Nonnull MethodInvocation invocation) throws Throwable {
        return authorizationMethodInvocation.invoke0(invocation);
    }
}
