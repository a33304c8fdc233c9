package com.torneno.security.auth;

import java.io.Serializable;

/**
 * <p>
 * The AppianLoginContext provides more context on how a user was logged in, in addition to the
 * authentication details used in the platform.
 * </p>
 */
public interface AppianLoginContext extends Serializable {

    /**
     * Returns whether or not the logged-in user was authenticated and logged in through an SSO
     * method.
     *
     * @return True if logged in through SSO. False otherwise.
     */
    boolean isUserLoggedInThroughSSO();

    /**
     * Returns a user-friendly name in plain text for how the logged-in user was authenticated.
     *
     * @return String friendly name
     */
    String getFriendlyName();
}
