package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.util.JavaObjectMethodsUtil;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class AuthorizationMethodInvocation {

    private static final Logger AUTHZ_LOG = Logger.getLogger(AuthorizationMethodInterceptor.class);
    /**
     * A concurrent set lets listeners register while invocations iterate. A listener equal to one
     * already present is kept once.
     */
    private static final Set<AuthzEventListener> eventListeners = ConcurrentHashMap.newKeySet();

    // Pushed onto the action stack while authorization is being performed
    private static final String AUTHZ_ACTION_NAME = "authz()";

    /**
     * Per-thread stack of calls in progress. Every push is paired with a pop in finally, so it
     * stays balanced when a call throws.
     */
    private static final ThreadLocal<Deque<String>> ACTION_STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private final AuthorizationProvider authorizationProvider;
    private final SecurityContextProvider secCtxProvider;
    private final String actionTargetName;
    private final ActionNameResolver actionNameResolver;

    public static void registerEventListener(AuthzEventListener eventListener) {
        eventListeners.add(eventListener);
    }

    public AuthorizationMethodInvocation(
        AuthorizationProvider authorizationProvider,
        SecurityContextProvider secCtxProvider,
        String actionTargetName,
        ActionNameResolver actionNameResolver
    ) {
        this.authorizationProvider = authorizationProvider;
        this.secCtxProvider = secCtxProvider;
        this.actionTargetName = actionTargetName;
        this.actionNameResolver = actionNameResolver;
    }

    /**
     * Authorizes the intercepted method invocation and then proceeds with it.
     *
     * @param invocation MethodInvocation for which Authz is being checked
     * @return the results of calling {@code invocation.proceed()}
     */
    public Object invoke0(MethodInvocation invocation) throws Throwable {
        // Resolved before any check, so a resolver failure aborts the call before listeners run or
        // authorization happens.
        final String actionName = actionNameResolver.getActionName(invocation);
        // A throwing listener is logged and swallowed, and the remaining listeners still see this
        // call.
        eventListeners.forEach(e -> {
            try {
                e.onActionInvocation(actionTargetName, actionName);
            } catch (Throwable t) {
                AUTHZ_LOG.warn("Error executing listeners: " + eventListeners, t);
            }
        });
        Deque<String> actionStack = ACTION_STACK.get();

        // Logic for handling re-entrant calls
        // First, if we haven't already performed authorization for the resource, then we do so
        if (!actionStack.contains(AUTHZ_ACTION_NAME)) {
            Method interceptedMethod = invocation.getMethod();

            // Skip authorization if the method is something like Object#toString,
            // since authorization on these methods is not meaningful
            if (interceptedMethod == null || !JavaObjectMethodsUtil.isJavaObjectMethod(interceptedMethod)) {
                actionStack.push(AUTHZ_ACTION_NAME);
                try {
                    authorizationProvider.authorize(
                        interceptedMethod,
                        invocation,
                        secCtxProvider.get(),
                        actionTargetName,
                        actionName);
                } finally {
                    actionStack.pop();
                }
            }
        }

        // Execute resource after authorization (if authorization was performed)
        // NOTE: This case covers both the case where:
        // 1. Authorization has already been performed
        // 2. Authorization has just been performed on the prior block
        actionStack.push(actionName);
        try {
            return invocation.proceed();
        } finally {
            actionStack.pop();
        }

    }
}
