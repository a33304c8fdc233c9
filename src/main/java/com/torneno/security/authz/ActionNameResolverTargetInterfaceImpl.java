/*
 * Builds an authorization action name for an intercepted call from the interface that carries
 * @AuthzTargetInterface and the invoked method's name. The target object's class hierarchy is
 * searched for the annotation, and the type declaring it must be an interface. Any failed step
 * throws IllegalStateException rather than falling back to another name.
 */
package com.torneno.security.authz;

import com.torneno.security.authz.annotation.AuthzTargetInterface;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.core.annotation.MergedAnnotations.SearchStrategy;

/**
 * Resolves the method signature relative to the interface specified using the {@link AuthzTargetInterface} annotation.
 * The implementation will fail fast if the {@link AuthzTargetInterface} annotation cannot be found, or if the {@link AuthzTargetInterface} value is not an interface.
 */
public class ActionNameResolverTargetInterfaceImpl implements ActionNameResolver
{
    @Override
    public String getActionName(MethodInvocation invocation)
    {
        // getThis() is null when there is no target instance, as for a static method.
        Object object = invocation.getThis();
        if (object == null) {
            throw new IllegalStateException("Authz on a static method is not allowed");
        }

        // TYPE_HIERARCHY also scans superclasses and implemented interfaces. The isDirectlyPresent
        // filter drops meta-annotations, so the annotation must sit on a type itself.
        MergedAnnotation<AuthzTargetInterface> mergedAnnotation = MergedAnnotations.from(object.getClass(), SearchStrategy.TYPE_HIERARCHY).get(
            AuthzTargetInterface.class, MergedAnnotation::isDirectlyPresent);
        if (MergedAnnotation.missing().equals(mergedAnnotation)) {
            throw new IllegalStateException(
                "Authz could not determine the target interface for this authorization. Please specify @AuthzTargetInterface on the interface that should be registered with Authz");
        }

        Object source = mergedAnnotation.getSource();
        if (!(source instanceof Class<?>)) {
            throw new IllegalStateException(
                "Could not determine the target interface for authz. Please ensure @AuthzTargetInterface is on the interface that should be registered with Authz");
        }
        Class<?> authZTarget = (Class<?>) source;

        if (!authZTarget.isInterface()) {
            throw new IllegalStateException("Authz should always target an interface. However, the @AuthzTargetInterface annotation was applied to "
                + authZTarget.getName() + " which is not an interface.");
        }
        // Only the simple method name is appended, so overloads share one action name; for
        // example, interface a.b.Api with method save yields a.b.Api.save.
        return authZTarget.getName() + "." + invocation.getMethod().getName();
    }
}
