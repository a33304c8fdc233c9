package com.torneno.ag.security;

import com.torneno.security.user.User;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;

/**
 * Checks a username and password against the password stored for the user in the directory.
 * <p>
 * Lockout: the setting {@code maxFailedAuthAttempts} of the security settings (0 or unset: never)
 * is the number of wrong passwords in a row after which the account is locked; a right password
 * before that resets the count. The count is kept for the life of the server.
 */
public class DefaultAuthenticator {
  private static final Logger LOG = Logger.getLogger(DefaultAuthenticator.class);

  static final String MAX_FAILED_AUTH_ATTEMPTS = "maxFailedAuthAttempts";

  private final UserService userService;
  private final PasswordConfig passwordConfig;
  private final AdminSecurityConfiguration adminSecurityConfiguration;
  private final Map<String, Integer> failedAttempts = new ConcurrentHashMap<>();

  public DefaultAuthenticator(UserService userService, PasswordConfig passwordConfig,
      AdminSecurityConfiguration adminSecurityConfiguration) {
    this.userService = userService;
    this.passwordConfig = passwordConfig;
    this.adminSecurityConfiguration = adminSecurityConfiguration;
  }

  /**
   * @return the profile of the user whose password this is
   * @throws BadCredentialsException unknown user or wrong password
   * @throws LockedException too many wrong passwords in a row
   * @throws DisabledException the user is deactivated
   */
  public UserProfile authenticate(String username, String password) {
    DirectoryService directory = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext());
    User user;
    try {
      user = directory.getStoredUser(username);
    } catch (InvalidUserException e) {
      throw new BadCredentialsException("Bad credentials");
    }
    String key = user.getUsername().toLowerCase();
    int maxAttempts = adminSecurityConfiguration.getInt(MAX_FAILED_AUTH_ATTEMPTS, 0);
    if (maxAttempts > 0 && failedAttempts.getOrDefault(key, 0) >= maxAttempts) {
      throw new LockedException("User account is locked");
    }
    char[] given = password == null ? new char[0] : password.toCharArray();
    boolean matches = passwordConfig.createPasswordVerifier(ServiceContextFactory.getAdministratorServiceContext())
        .verify(given, user.getPasswordHash());
    if (!matches) {
      int failures = failedAttempts.merge(key, 1, Integer::sum);
      userService.loginAttempt(user.getUsername(), false);
      LOG.info("Wrong password for " + user.getUsername() + " (" + failures + " in a row)");
      if (maxAttempts > 0 && failures >= maxAttempts) {
        throw new LockedException("User account is locked");
      }
      throw new BadCredentialsException("Bad credentials");
    }
    if (user.getStatus() != User.STATUS_ACTIVE) {
      throw new DisabledException("User account is deactivated");
    }
    failedAttempts.remove(key);
    return directory.getUser(user.getUsername());
  }
}
