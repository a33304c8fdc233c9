/*
 * Authorizes a method call against the roles listed in a @RequiresRole annotation found on the
 * implementation or its interface. authorize runs doAuthorize, logs the allowed roles or the
 * denial through the injected AuthorizationEventLogger, and rethrows any failure. doAuthorize
 * turns the annotation into a set of role names and passes it, with the caller's roles, to
 * getAuthorizedUserRolesOrThrow from AuthorizationProvider, which returns the matching roles or
 * throws. The annotation lookup walks from the most specific declaration outward and stops at the
 * first hit.
 */
package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.authz.annotation.RequiresRole;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.core.annotation.MergedAnnotations.SearchStrategy;
import org.springframework.util.ClassUtils;

public class AnnotationAuthorizationProvider implements AuthorizationProvider {
    private final AuthorizationEventLogger authorizationEventLogger;

    public AnnotationAuthorizationProvider(AuthorizationEventLogger authorizationEventLogger) {
        this.authorizationEventLogger = authorizationEventLogger;
    }

    @Override
    public void authorize(
        Method method,
        MethodInvocation methodInvocation,
        SecurityContext secCtx,
        String actionTarget,
        String actionName
    ) {
        try {
            final Set<String> allowedBasedOnTheseRoles = doAuthorize(
                method,
                methodInvocation,
                secCtx,
                actionName
            );
            authorizationEventLogger.logAllowed(
                secCtx,
                actionTarget,
                actionName,
                allowedBasedOnTheseRoles
            );
        } catch (AuthorizationException e) {
            // A denial is logged before it is wrapped, so the log keeps the AuthorizationException
            // details. Other runtime failures are logged as errors and rethrown unchanged.
            authorizationEventLogger.logDenied(secCtx, actionTarget, actionName, e);
            throw new AppianRuntimeException(e);
        } catch (RuntimeException e) {
            authorizationEventLogger.logError(secCtx, actionTarget, actionName, e);
            throw e;
        }
    }

    private Set<String> doAuthorize(
        Method method,
        MethodInvocation methodInvocation,
        SecurityContext secCtx,
        String actionName
    ) throws AuthorizationException {
        if (isUserAlwaysAllowed(secCtx)) {
            // Users for whom isUserAlwaysAllowed is true skip the role check, and null then
            // reaches logAllowed as the allowed-role set.
            return null;
        }
        Set<String> userRoles = secCtx.getRoles();

        // When no annotation is found this set stays empty, which denies everyone except
        // always-allowed users: the intersection is empty, and the sys-admin branch needs
        // sys-admin in this set.
        ImmutableSet.Builder<String> rolesAllowingAction = ImmutableSet.builder();

        final RequiresRole requiresRole = getRequiresRoleAnnotation(
            method,
            methodInvocation
        );
        if (requiresRole != null) {
            final SystemRole[] requiredRoles = requiresRole.value();
            if (requiredRoles != null) {
                rolesAllowingAction.addAll(
                    Arrays.stream(requiredRoles)
                        .map(SystemRole::getName)
                        .collect(Collectors.toSet())
                );
            }

            // Example: @RequiresRole with DESIGNER and allowForSysAdmins set builds {designer,
            // sys-admin}. A user with {designer} is allowed with {designer}, and a context
            // reporting isSysAdmin but lacking designer is allowed through the sys-admin entry.
            if (requiresRole.allowForSysAdmins()) {
                rolesAllowingAction.add(SYS_ADMIN_ROLE);
            }
        }

        return getAuthorizedUserRolesOrThrow(
            secCtx,
            actionName,
            userRoles,
            rolesAllowingAction.build()
        );
    }

    private static RequiresRole getRequiresRoleAnnotation(
        final Method method,
        final MethodInvocation methodInvocation
    ) {
        // The cast requires the invocation to be a MethodInvocationPJPWrapper. Any other
        // MethodInvocation fails here with ClassCastException, which authorize logs as an error.
        final MethodInvocationPJPWrapper pjpMethodInvocation
            = (MethodInvocationPJPWrapper) methodInvocation;

        final Class<?> targetClass = pjpMethodInvocation.getPjp().getTarget().getClass();
        // Resolves the method as declared on the target's concrete class, so an annotation on the
        // implementing override is seen even when method comes from the interface.
        final Method mostSpecificMethod = ClassUtils.getMostSpecificMethod(method, targetClass);

        // Check, in order:
        //
        // 1. Implementation method
        // 2. Implementation class
        // 3. Interface method
        // 4. Interface class
        // 5. Fall back on type hierarchy if ordered search fails.
        //
        // This search order gives preference to most specific implementation.
        // It also allows developers to enforce security on the interface,
        // while also allowing an implementation to override its interface.
        MergedAnnotation<RequiresRole> requiresRole = getRequiresRoleMergedAnnotation(mostSpecificMethod, SearchStrategy.DIRECT);
        if (requiresRole.isPresent()) {
            return requiresRole.synthesize();
        }

        requiresRole = getRequiresRoleMergedAnnotation(targetClass, SearchStrategy.DIRECT);
        if (requiresRole.isPresent()) {
            return requiresRole.synthesize();
        }

        requiresRole = getRequiresRoleMergedAnnotation(method, SearchStrategy.DIRECT);
        if (requiresRole.isPresent()) {
            return requiresRole.synthesize();
        }

        requiresRole = getRequiresRoleMergedAnnotation(method.getDeclaringClass(), SearchStrategy.DIRECT);
        if (requiresRole.isPresent()) {
            return requiresRole.synthesize();
        }

        // These fallbacks also search superclasses and interfaces, which catches annotations on an
        // inherited method or a parent type that the direct checks miss.
        requiresRole = getRequiresRoleMergedAnnotation(mostSpecificMethod, SearchStrategy.TYPE_HIERARCHY);
        if (requiresRole.isPresent()) {
            return requiresRole.synthesize();
        }

        requiresRole = getRequiresRoleMergedAnnotation(targetClass, SearchStrategy.TYPE_HIERARCHY);
        if (requiresRole.isPresent()) {
            return requiresRole.synthesize();
        }

        // Null leaves the allowed-role set empty in doAuthorize.
        return null;
    }

    private static MergedAnnotation<RequiresRole> getRequiresRoleMergedAnnotation(
        final AnnotatedElement annotatedElement,
        final SearchStrategy searchStrategy
    ) {
        // isDirectlyPresent keeps only annotations declared on the element itself and excludes
        // meta-annotations.
        return MergedAnnotations.from(
            annotatedElement,
            searchStrategy
        ).get(RequiresRole.class, MergedAnnotation::isDirectlyPresent);
    }
}
