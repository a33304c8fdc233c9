package com.torneno.security.auth;

import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

import org.springframework.security.core.Authentication;

/*
 * Default way to authenticate a user for Appian Security.
 *
 * Call {@link #authenticateUser} to do authentication.
 */
public class CompositeAuthenticator {

    /**
     * Order matters. The first authenticator that accepts an authentication decides the result,
     * and later ones never run for it.
     */
    private ImmutableList<ConditionalAuthenticatorWrapper> authenticators;

    public CompositeAuthenticator(ImmutableList<ConditionalAuthenticatorWrapper> authenticators) {
        this.authenticators = authenticators;
    }

    /*
     * Process during login. Returns the result of the first authenticator that handles
     * the authentication, or null if none does.
     */
    public AppianUserDetails authenticateUser(Authentication authentication) throws Exception {
        for (ConditionalAuthenticatorWrapper authenticator : authenticators) {
            // An exception from an authenticator propagates and ends the loop, so a later
            // authenticator is not tried.
            Optional<AppianUserDetails> userDetails = authenticator.authenticateUser(authentication);
            if (userDetails.isPresent()) {
                return userDetails.get();
            }
        }
        // Returns null rather than an empty Optional, so callers must check for null.
        return null;
    }

    /**
     * For simple filtering only, not for authentication.
     */
    public boolean supports(Class<? extends Object> authenticationBeanClass) {
        // True as soon as any authenticator supports the class. An empty list supports nothing.
        for (ConditionalAuthenticatorWrapper authenticator : authenticators) {
            if (authenticator.supports(authenticationBeanClass)) {
                return true;
            }
        }
        return false;
    }
}
