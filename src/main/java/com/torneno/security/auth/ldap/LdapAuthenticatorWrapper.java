/*
 * Decides whether a login attempt goes to LDAP and, if so, runs it and maps failures to Spring
 * Security exceptions. shouldUseAuthenticator is consulted first. LDAP must be enabled, and when a
 * group is configured the user must belong to it, or be unknown with auto-create on. authenticate
 * then builds a new LdapAuthenticator through the factory for each attempt, so configuration
 * changes apply on the next login. Every path that would pick LDAP rejects a token type that is
 * not a UsernamePasswordAuthenticationToken with BadCredentialsException.
 */
package com.torneno.security.auth.ldap;

import com.torneno.security.auth.AutoCreateUserData;
import com.torneno.security.auth.ConditionalAuthenticatorWrapper;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.suite.cfg.LdapConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidLoginException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import java.util.Optional;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

public class LdapAuthenticatorWrapper extends ConditionalAuthenticatorWrapper {

  private LdapConfiguration ldapConfig;
  private LdapAuthenticatorFactory ldapAuthenticatorFactory;
  private final GroupServiceHelper groupServiceHelper;

  public LdapAuthenticatorWrapper(AppianUserDetailsService appianUserDetailsService,
                                  LdapConfiguration ldapConfiguration, LdapAuthenticatorFactory ldapAuthenticatorFactory,
                                  GroupServiceHelper groupServiceHelper) {
    super(appianUserDetailsService);
    this.ldapConfig = ldapConfiguration;
    this.ldapAuthenticatorFactory = ldapAuthenticatorFactory;
    this.groupServiceHelper = groupServiceHelper;
  }

  @Override
  public boolean shouldUseAuthenticator(Authentication authentication) {
    if (!ldapConfig.isEnabled()) {
      return false;
    }

    final Optional<String> ldapGroupUuid = ldapConfig.getGroupUuid();

    final Class<? extends Authentication> authenticationClass = authentication.getClass();
    final boolean supports = supports(authenticationClass);
    if (!ldapGroupUuid.isPresent()) {
      // If LDAP is enabled and no group is configured, use LDAP for any user
      // Throw exception if not supported
      if (!supports) {
        throw new BadCredentialsException(authenticationClass.getName() + " is not supported");
      }
      return true;
    }

    try {
      // Example: with a group set, a user who exists but is not in it gets false; a user in the
      // group with an unsupported token type gets an exception.
      boolean isUserMemberOfLdapGroup = groupServiceHelper.isUserMemberOfAuthGroup(authentication.getName(), ldapGroupUuid.get(),
          ldapConfig.isLowercaseUsername());
      if (isUserMemberOfLdapGroup && !supports) {
        throw new BadCredentialsException(authenticationClass.getName() + " is not supported");
      }
      return isUserMemberOfLdapGroup;
    } catch (InvalidUserException e) {
      // Unknown users fall through to the auto-create rule.
      return shouldAutoCreateUser(authenticationClass, supports);
    } catch (InvalidGroupException e) {
      // A missing configured group is a configuration error, so it is reported as an internal
      // service exception rather than bad credentials.
      throw new InternalAuthenticationServiceException("Configured LDAP group does not exist", e);
    }

  }

  /*
   * If auto create is enabled, use LDAP for unknown users; throws if the authentication type is not supported
   */
  private boolean shouldAutoCreateUser(Class<? extends Authentication> authenticationClass, boolean supports) {
    if (ldapConfig.isAutoCreateUsersEnabled()) {
      if (supports) {
        return true;
      }
      throw new BadCredentialsException(authenticationClass.getName() + " is not supported");
    }
    return false;
  }


  @Override
  public UserProfile authenticate(Authentication authentication) throws Exception {

    try {
      LdapAuthenticator ldapAuth = this.ldapAuthenticatorFactory.build();
      // The cast relies on shouldUseAuthenticator having returned true, since each path that
      // returns true has checked supports.
      return ldapAuth.authenticateUser((UsernamePasswordAuthenticationToken) authentication);
    } catch (InvalidLoginException e) {
      // The message carries the username in its configured case, and the cause keeps the original
      // login error.
      final String username = ldapConfig.getUsernameWithConfiguredCase(authentication.getName());
      throw new BadCredentialsException(username, e);
    } catch (AutoCreateUserData.UserDataMissingException e) {
      throw new AuthenticationServiceException("Expected user creation data missing", e);
    }
  }

  @Override
  protected boolean supports(Class<?> authenticationBeanClass) {
      // Also false when LDAP is disabled, which matches the first check in shouldUseAuthenticator.
      return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authenticationBeanClass) && ldapConfig.isEnabled();
  }
}
