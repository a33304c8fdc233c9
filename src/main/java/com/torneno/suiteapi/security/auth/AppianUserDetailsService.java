package com.torneno.suiteapi.security.auth;

import com.torneno.suiteapi.personalization.UserProfile;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Builds the principal of a directory user.
 */
public class AppianUserDetailsService implements UserDetailsService {
  private final boolean requireStoredUser;

  /**
   * @param requireStoredUser when true, a username with no stored user is refused
   *     (UsernameNotFoundException); when false (running as a user by name), the details are made
   *     without reading the directory until they are used.
   */
  public AppianUserDetailsService(boolean requireStoredUser) {
    this.requireStoredUser = requireStoredUser;
  }

  public UserDetails getUserDetailsLazy(String username) {
    AppianUserDetails details = new AppianUserDetails(username);
    if (requireStoredUser && details.isUserRefNull()) {
      throw new UsernameNotFoundException("No such user: " + username);
    }
    return details;
  }

  public AppianUserDetails getUserDetails(UserProfile profile) {
    return new AppianUserDetails(profile.getUsername()).load();
  }

  @Override
  public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
    AppianUserDetails details = new AppianUserDetails(username).load();
    if (details.isUserRefNull()) {
      throw new UsernameNotFoundException("No such user: " + username);
    }
    return details;
  }
}
