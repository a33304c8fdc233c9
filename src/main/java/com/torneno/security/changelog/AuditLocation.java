package com.torneno.security.changelog;

/**
 * A named source of audited changes, with rules for logging and nesting.
 */
public interface AuditLocation {

    String getName();

    /**
     * Whether to log the current audit location
     */
    boolean shouldLog();

    /**
     * Whether we should allow nesting of other audit locations
     */
    boolean shouldNest();
}
