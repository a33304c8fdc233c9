package com.torneno.security.securityCheckEnforcer;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;

/**
 * Security-checks {@code object} per the required roles
 * in {@code metadata}.
 * <p>
 * Classes implementing this interface can be used to handle entry-points; see {@link com.torneno.security.securityCheckEnforcer.SecurityCheckEnforcerAspect}
 */
public interface SecurityChecker {
    /**
     * To deny, throw one of the listed exceptions, which the aspect turns into
     * AppianRuntimeException. Returning normally lets the call, or its result, through.
     */
    void check(Object object, SecurityCheckAnnotationMetadata metadata) throws
        InsufficientPrivilegesException, ObjectNotFoundException;

}
