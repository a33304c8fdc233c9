/*
 * Confirms that an OIDC test login belongs to the user already signed in. validate gets the user
 * profile for the test authentication through the wrapper and compares its username with that of
 * the current security context, throwing when the two differ.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.oidc.OidcAuthenticatorWrapper;
import com.torneno.security.auth.oidc.test.exceptions.OidcIncorrectTestUserException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

/**
 * Validates an OIDC test by checking that the user from the test matches
 * the user currently logged into Appian.
 */
public class OidcTestValidatorImpl implements OidcTestValidator {

    private static final Logger LOG = LoggerFactory.getLogger(OidcTestValidatorImpl.class);
    private final OidcAuthenticatorWrapper oidcAuthenticatorWrapper;

    public OidcTestValidatorImpl(OidcAuthenticatorWrapper oidcAuthenticatorWrapper) {
        this.oidcAuthenticatorWrapper = oidcAuthenticatorWrapper;
    }

    public void validate(Authentication authentication) throws Exception {
        UserProfile userFromOidcTest = oidcAuthenticatorWrapper.getUserProfile(authentication);
        // This cast throws ClassCastException if the current security context object is not an
        // AppianUserDetails.
        UserProfile userLoggedIntoAppian = ((AppianUserDetails) SpringSecurityContextHelper.getCurrentSecurityContext()).getUserProfile();

        // String.equals is case-sensitive, so names that differ only in letter case count as a
        // mismatch. A match returns without any effect.
        if (!userFromOidcTest.getUsername().equals(userLoggedIntoAppian.getUsername())) {
            LOG.error("User '{}' from OIDC test did not match the current logged in user '{}'.", userFromOidcTest.getUsername(), userLoggedIntoAppian.getUsername());
            throw new OidcIncorrectTestUserException("User from OIDC test did not match the current logged in user");
        }
    }
}
