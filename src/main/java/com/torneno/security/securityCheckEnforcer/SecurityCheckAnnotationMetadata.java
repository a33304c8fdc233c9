/*
 * Settings the enforcer aspect reads: checker class, argument index, and check timing.
 */
package com.torneno.security.securityCheckEnforcer;

public interface SecurityCheckAnnotationMetadata {

    Class<? extends SecurityChecker> securityChecker();

    int parameterIndex();

    boolean enforceBeforeMethodExecution();

}
