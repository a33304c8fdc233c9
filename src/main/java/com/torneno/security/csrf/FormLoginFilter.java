package com.torneno.security.csrf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * UsernamePassword authentication filter that only matches requests to /auth.
 * 
 * This is used in the CSRF processor to know if the request is a login request in order to apply the right logic for 
 * determining if a CSRF attack is valid.
 * 
 * Note that its authenticate(…) method always returns null. This is because its purpose is only 
 * to be used as a marker for an authenticate request and preserve some of the logic that comes with the parent filter.
 */
public class FormLoginFilter extends UsernamePasswordAuthenticationFilter {

  private static final AuthenticationManager AUTHENTICATION_MANAGER = new FakeAuthenticationManager();

  /**
   * Constructor. Configures the login URL and a fake authentication manager.
   */
  public FormLoginFilter() {
    // Match requests to /auth
    setFilterProcessesUrl("/auth");

    // Configure with a fake AuthenticationManager as it will never be used as these filters are not supposed to
    // actually do authentication
    setAuthenticationManager(AUTHENTICATION_MANAGER);
  }

  /**
   * Will return a {@code boolean} of whether the request is a login request.
   * Basically a convenience method to set a cleaner intent.
   * 
   * @param request incoming HTTP request.
   * @param response response for the HTTP transaction.
   * @return whether the request is a login request or not.
   */
  public boolean isLoginRequest(final HttpServletRequest request, final HttpServletResponse response) {
    return requiresAuthentication(request, response);
  }

  private static final class FakeAuthenticationManager implements AuthenticationManager {
    @Override
    public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
      return null;
    }
  }
}
