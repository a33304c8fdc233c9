package com.torneno.security.auth;

/**
 * Gives the security context of the user the current thread acts for.
 */
public interface SecurityContextProvider {
    SecurityContext get();
}
