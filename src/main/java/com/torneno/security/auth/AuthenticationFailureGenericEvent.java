/*
 * Failure event that can wrap any AuthenticationException. Its public two-argument constructor is
 * also exposed as the reflective CONSTRUCTOR field, so callers can create it generically.
 */
package com.torneno.security.auth;

import java.lang.reflect.Constructor;

import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Class to allow generic capturing of authentication failures regardless of the cause exception.
 */
public class AuthenticationFailureGenericEvent extends AbstractAuthenticationFailureEvent {

    private static final long serialVersionUID = -8880948327174164801L;

    public static final Constructor<AuthenticationFailureGenericEvent> CONSTRUCTOR;

    static {
        // The lookup runs once, at class load. Any failure becomes a RuntimeException during class
        // initialization, so the constructor below must stay public with exactly this parameter
        // list.
        try {
            CONSTRUCTOR = AuthenticationFailureGenericEvent.class.getConstructor(Authentication.class, AuthenticationException.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public AuthenticationFailureGenericEvent(Authentication authentication, AuthenticationException exception) {
        super(authentication, exception);
    }

}
