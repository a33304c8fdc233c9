package com.torneno.suiteapi.security.auth;

import com.torneno.security.auth.SecurityContext;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * A Spring Security principal that is also the program's security context.
 */
public interface UserDetailsAndSecurityContext extends UserDetails, SecurityContext {
}
