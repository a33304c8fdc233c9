/*
 * Resolves the current SecurityContext from Spring Security's authentication. It accepts only a
 * principal that is a UserDetailsAndSecurityContext and throws IllegalStateException otherwise.
 */
package com.torneno.security.auth;

import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityContextProviderSpringImpl implements SecurityContextProvider {
    @Override
    public SecurityContext get() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // A null token means no authentication has been set in the holder.
        if (auth == null) throw new IllegalStateException("Missing authentication token.");

        if (!(auth.getPrincipal() instanceof UserDetailsAndSecurityContext)) {
            throw new IllegalStateException("Invalid authentication token (must be an instance of "
            + UserDetailsAndSecurityContext.class.getName() + "). authToken=" + auth);
        }

        return (UserDetailsAndSecurityContext) auth.getPrincipal();
    }

    @Override
    public String toString() {
        SecurityContext secCtx = null;
        // toString must not throw, so any failure from get, such as a missing or wrong token, is
        // swallowed and shown as not available.
        try {
            secCtx = get();
        } catch (Throwable e) {
            // Ignored; the context is reported as not available.
        }
        return "SecurityContextProviderSpringImpl[" + (secCtx != null ? secCtx : "not available") + "]";
    }
}
