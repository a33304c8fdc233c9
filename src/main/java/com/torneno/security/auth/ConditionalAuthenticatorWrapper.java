package com.torneno.security.auth;

import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;
import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;

import org.springframework.security.core.Authentication;

/*
 * Base class for authenticators that only handle some kinds of authentication.
 * Also used to filter which authentication is good for which chain of filters.
 */
public abstract class ConditionalAuthenticatorWrapper {

    protected AppianUserDetailsService appianUserDetailsService;
    /**
     * Fixed at construction. It decides the internal-provider flag on every user details object
     * this wrapper produces, and ForceSetPasswordFilter reads that flag.
     */
    private final AuthenticationProviderType providerType;

    protected enum AuthenticationProviderType
    {
        INTERNAL_PROVIDER, // Using Appian's internal options like local authentication
        EXTERNAL_PROVIDER // User comes from a third party provider
    }

    public ConditionalAuthenticatorWrapper (AppianUserDetailsService appianUserDetailsService) {
        // Subclasses using this constructor count as external. Their users are never held back by
        // ForceSetPasswordFilter.
        this(appianUserDetailsService, AuthenticationProviderType.EXTERNAL_PROVIDER);
    }

    public ConditionalAuthenticatorWrapper (AppianUserDetailsService appianUserDetailsService,
                                            AuthenticationProviderType providerType) {
        this.appianUserDetailsService = appianUserDetailsService;
        this.providerType = providerType;
    }

    /*
     * Normally one authenticator is used for one kind of authentication. So
     * here the subclass should say if for a given authentication this
     * authenticator can proceed or not.
     */
    protected abstract boolean shouldUseAuthenticator(Authentication authentication);

    /*
     * Tells whether the given authentication class is supported. Intended for
     * simple check, not for real authentication.
     */
    protected abstract boolean supports(Class<? extends Object> authenticationBeanClass);

    /*
     * Authenticate the user, don't check whether the user is known or not.
     */
    protected abstract UserProfile authenticate(Authentication authentication) throws Exception;

    /*
     * Does the authentication, using the abstract {@link #authenticate} and
     * {@link #postAuthenticate}. Returns an empty result if this authenticator
     * should not be used for the given authentication.
     */
    public Optional<AppianUserDetails> authenticateUser(Authentication authentication) throws Exception {
        // An empty result means "not mine" and lets the chain continue. An exception from
        // authenticate instead signals failure and stops the chain.
        if (!shouldUseAuthenticator(authentication)) {
            // cannot use this authenticator, so return an empty result to allow the
            // authentication chain to continue
            return Optional.empty();
        }

        // Subclasses report a failed authentication by throwing. The result is then used as a
        // valid profile.
        UserProfile userProfile = authenticate(authentication);

        // now that we correctly authenticated, we have a valid user profile
        AppianUserDetails userDetail =  convertToUserDetails(userProfile, authentication);
        // Runs only after a successful authenticate and conversion, and sees the details already
        // flagged.
        postAuthenticate(userDetail, authentication);
        return Optional.of(userDetail);
    }

    /**
     * Allows subclasses to update personal info like last login date after authentication.
     * @param ud the user detail with personal info like username, password, status and roles
     */
    protected void postAuthenticate(AppianUserDetails ud, Authentication authentication) {
    }

    /**
     * Wraps the authenticated {@link UserProfile} in an {@link AppianUserDetails} loaded through the
     * user details service, and records whether an internal provider authenticated the user.
     * @param userProfile contains direct info for the user
     * @return the userDetail containing the profile info
     */
    @VisibleForTesting
    protected AppianUserDetails convertToUserDetails (UserProfile userProfile, Authentication authentication) {
        // The details come from the service for the profile. The internal-provider flag is then
        // overwritten on them.
        AppianUserDetails userDetail = appianUserDetailsService.getUserDetails(userProfile);
        userDetail.setAuthenticatedByAppianInternalProvider(
                AuthenticationProviderType.INTERNAL_PROVIDER.equals(providerType));
        return userDetail;
    }
}
