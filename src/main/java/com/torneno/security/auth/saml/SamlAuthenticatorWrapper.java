/*
 * Decides whether SAML should authenticate an incoming Authentication and, when it does, hands the
 * token to SamlAuthenticator and marks the resulting user details as logged in through SAML.
 * shouldUseAuthenticator first requires SAML to be enabled. If a SAML group UUID is configured, it
 * then checks the user's membership through GroupServiceHelper, and a user that does not exist
 * falls back to the auto-create setting. Whenever SAML would be chosen for a user but the token is
 * not a SamlAuthToken, the method throws BadCredentialsException instead of returning false.
 * authenticate casts the token to SamlAuthToken, which matches the type check done in supports.
 */
package com.torneno.security.auth.saml;

import com.torneno.security.auth.ConditionalAuthenticatorWrapper;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import java.util.Optional;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;

public class SamlAuthenticatorWrapper extends ConditionalAuthenticatorWrapper {
  private SamlConfiguration samlConfig;
  private SamlAuthenticator samlAuthenticator;
  private GroupServiceHelper groupServiceHelper;

  public SamlAuthenticatorWrapper(AppianUserDetailsService appianUserDetailsService,
                                  SamlConfiguration samlConfiguration,
                                  SamlAuthenticator samlAuthenticator,
                                  GroupServiceHelper groupServiceHelper) {
    super(appianUserDetailsService);
    this.samlConfig = samlConfiguration;
    this.samlAuthenticator = samlAuthenticator;
    this.groupServiceHelper = groupServiceHelper;
  }

  @Override
  protected void postAuthenticate(AppianUserDetails userDetails, Authentication authentication) {
    super.postAuthenticate(userDetails, authentication);
    userDetails.setLoggedInThroughSaml(true);
  }

  @Override
  public boolean shouldUseAuthenticator(Authentication authentication) {
    if (!samlConfig.isEnabled()) {
      return false;
    }
    String username = authentication.getName();
    Optional<String> samlGroupUuid = samlConfig.getGroupUuid();
    Class<? extends Authentication> authenticationClass = authentication.getClass();
    // supports also tests isEnabled, which is already true at this point, so here it only checks
    // whether the token type is SamlAuthToken.
    boolean supportsSamlAuth = supports(authenticationClass);

    if (!samlGroupUuid.isPresent()) { // No SAML group configured, so the group membership lookup is skipped
      if (!supportsSamlAuth) {
        throw new BadCredentialsException(authenticationClass.getName() + " is not supported");
      }
      return true;
    }

    try {
      // The lowercase-username flag is passed so the membership lookup follows the same username
      // rule as authentication and auto-creation.
      boolean userMemberOfSamlGroup = groupServiceHelper.isUserMemberOfAuthGroup(
          username, samlGroupUuid.get(), samlConfig.alsoAllowLowercaseUsername());

      // A group member with a non-SAML token, such as a password login, is rejected outright
      // rather than left to other authenticators. A non-member gets false whatever the token type,
      // so other authenticators may still handle the request.
      if (userMemberOfSamlGroup && !supportsSamlAuth) {
        throw new BadCredentialsException(authenticationClass.getName() + " is not supported");
      }
      return userMemberOfSamlGroup;
    } catch (InvalidUserException e) {
      // The user does not exist yet, so the result depends on whether auto-creation could create
      // the user.
      return shouldAutoCreateUser(authenticationClass, supportsSamlAuth);
    } catch (InvalidGroupException e) {
      // A missing group is a configuration problem, so it is reported as an internal error rather
      // than as bad credentials.
      throw new InternalAuthenticationServiceException("Configured SAML group does not exist", e);
    }
  }

  /**
   * Returns true only when auto-creation is on and the token is SAML. Returns false when
   * auto-creation is off, which leaves the request to other authenticators. Throws when
   * auto-creation is on but the token is of another type.
   */
  private boolean shouldAutoCreateUser(Class<? extends Authentication> authenticationClass,
                                       boolean supportsSamlAuth) {
    // We optimistically assume that when users do not exist, this would eventually allow auto-creation of these users
    if (samlConfig.isAutoCreateUsersEnabled()) {
      if (supportsSamlAuth) { // Other authentication types are rejected when auto creating users is enabled
        return true;
      }
      throw new BadCredentialsException(authenticationClass.getName() + " is not supported");
    } else {
      return false;
    }
  }

  @Override
  public UserProfile authenticate(Authentication authentication) throws Exception {
    return samlAuthenticator.authenticateUser((SamlAuthToken) authentication, samlConfig.alsoAllowLowercaseUsername());
  }

  @Override
  protected boolean supports(Class<?> authenticationBeanClass) {
    // Disabling SAML makes this false even for SamlAuthToken instances.
    return SamlAuthToken.class.isAssignableFrom(authenticationBeanClass) && samlConfig.isEnabled();
  }
}
