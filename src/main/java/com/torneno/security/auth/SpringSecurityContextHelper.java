/*
 * Static helpers install, read and temporarily swap the Spring Security context held by
 * SecurityContextHolder. Each setter builds an authenticated token from a UserDetails and places
 * it in a newly created context. The UserDetails comes from AppianUserDetailsService, looked up by
 * username or built from a UserProfile. The runAs family captures the current context, installs
 * one for the admin or a given user, runs the task and restores the captured context in a finally
 * block. These variants differ only in how checked exceptions reach the caller. Readers such as
 * getCurrentSecurityContext cast the principal to AppianUserDetails, so a user context must be set
 * before they are called.
 */
package com.torneno.security.auth;

import com.torneno.security.SecurityConstants;
import com.torneno.security.authz.SystemRole;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.Callable;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public final class SpringSecurityContextHelper {
  private SpringSecurityContextHelper() {
  }

  /**
   * Same as setSpringSecurityContextLazy(SecurityConstants.ADMIN_USERNAME): the admin account is
   * looked up by name through the lazy lookup and installed.
   */
  public static org.springframework.security.core.context.SecurityContext setAdminSpringSecurityContextLazy() {
    AppianUserDetailsService uds = new AppianUserDetailsService(false);
    UserDetails ud = uds.getUserDetailsLazy(SecurityConstants.ADMIN_USERNAME);
    return setSpringSecurityContext(ud);
  }

  public static org.springframework.security.core.context.SecurityContext setSpringSecurityContextLazy(String username) {
    AppianUserDetailsService uds = new AppianUserDetailsService(false);
    UserDetails ud = uds.getUserDetailsLazy(username);
    return setSpringSecurityContext(ud);
  }

  /**
   * Builds the details from an already loaded profile with getUserDetails instead of looking them
   * up by username.
   */
  public static org.springframework.security.core.context.SecurityContext setSpringSecurityContext(UserProfile user) {
    AppianUserDetailsService uds = new AppianUserDetailsService(false);
    UserDetails ud = uds.getUserDetails(user);
    return setSpringSecurityContext(ud);
  }

  public static org.springframework.security.core.context.SecurityContext setSpringSecurityContext(UserDetails ud) {
    // Credentials are null and the authorities come from the details; the three-argument token
    // constructor marks the token as authenticated.
    Authentication auth = new UsernamePasswordAuthenticationToken(ud, null, ud.getAuthorities());
    // A new empty context is created instead of changing the current one, so a context captured
    // earlier by a runAs method is left unchanged and can be put back as it was.
    org.springframework.security.core.context.SecurityContext springSecCtx = SecurityContextHolder.createEmptyContext();
    springSecCtx.setAuthentication(auth);
    SecurityContextHolder.setContext(springSecCtx);
    return springSecCtx;
  }

  public static SecurityContextProvider getSecurityContextProvider() {
    return new SecurityContextProviderSpringImpl();
  }

  public static SecurityContext getCurrentSecurityContext() {
    org.springframework.security.core.context.SecurityContext springSecCtx = SecurityContextHolder.getContext();
    // Throws NullPointerException when no authentication is set, and ClassCastException when the
    // principal is not an AppianUserDetails.
    return (AppianUserDetails) springSecCtx.getAuthentication().getPrincipal();
  }

  public static boolean isCurrentUserDesigner() {
    SecurityContext secContext = getCurrentSecurityContext();
    // Designer status is a check of the role names held by the context against the name of
    // SystemRole.DESIGNER.
    return secContext.getRoles().contains(SystemRole.DESIGNER.getName());
  }

  public static boolean isCurrentUserSystemAdmin() {
    SecurityContext secContext = getCurrentSecurityContext();
    return secContext.isSysAdmin();
  }

  public static Object getCurrentSecurityContextAuthenticationDetails() {
    org.springframework.security.core.context.SecurityContext springSecCtx = SecurityContextHolder.getContext();
    final Authentication authToken = springSecCtx.getAuthentication();
    // Unlike getCurrentSecurityContext, this returns null when no authentication is set.
    return authToken == null ? null : authToken.getDetails();
  }

  public static boolean hasAuthToken() {
    org.springframework.security.core.context.SecurityContext springSecCtx = SecurityContextHolder.getContext();
    // runAsUserIfNoContextSet uses this to decide whether to switch identity.
    return springSecCtx.getAuthentication() != null;
  }

  public static void clearSpringSecurityContext() {
    SecurityContextHolder.clearContext();
  }

  public static org.springframework.security.core.context.SecurityContext getSpringSecurityContext() {
    return SecurityContextHolder.getContext();
  }

  public static void setSpringSecurityContext(final org.springframework.security.core.context.SecurityContext context) {
    SecurityContextHolder.setContext(context);
  }

  /**
   * The original context is captured before the switch so that the finally block can restore it. A
   * checked exception from the callable is wrapped in a plain RuntimeException, and runtime
   * exceptions are rethrown unchanged.
   */
  public static <T> T runAsAdmin(Callable<T> c) {
    org.springframework.security.core.context.SecurityContext origSpringSecCtx = getSpringSecurityContext();
    try {
      setSpringSecurityContextLazy(SecurityConstants.ADMIN_USERNAME);
      return c.call();
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      // Runs even when the admin lookup or the callable throws, so the caller's identity is put
      // back on every exit path.
      setSpringSecurityContext(origSpringSecCtx);
    }
  }

  public static void runAsAdmin(Runnable r) {
    org.springframework.security.core.context.SecurityContext origSpringSecCtx = getSpringSecurityContext();
    try {
      setSpringSecurityContextLazy(SecurityConstants.ADMIN_USERNAME);
      r.run();
    } finally {
      setSpringSecurityContext(origSpringSecCtx);
    }
  }

  /**
   * AppianException and runtime exceptions pass through unchanged; any other checked exception is
   * wrapped in UndeclaredThrowableException.
   */
  public static <T> T runAsAdminWithAppianException(Callable<T> c) throws AppianException {
    org.springframework.security.core.context.SecurityContext origSpringSecCtx = getSpringSecurityContext();
    try {
      setSpringSecurityContextLazy(SecurityConstants.ADMIN_USERNAME);
      return c.call();
    } catch (AppianException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new UndeclaredThrowableException(e);
    } finally {
      setSpringSecurityContext(origSpringSecCtx);
    }
  }

  /**
   * Every exception from the lookup or the callable reaches the caller unwrapped.
   */
  public static <T> T runAsAdminWithException(Callable<T> c) throws Exception {
    org.springframework.security.core.context.SecurityContext origSpringSecCtx = getSpringSecurityContext();
    try {
      setSpringSecurityContextLazy(SecurityConstants.ADMIN_USERNAME);
      return c.call();
    } finally {
      setSpringSecurityContext(origSpringSecCtx);
    }
  }

  /**
   * Unlike runAsAdmin(Callable), a checked exception here is wrapped in
   * UndeclaredThrowableException rather than RuntimeException.
   */
  public static <T> T runAs(String username, Callable<T> c) {
    org.springframework.security.core.context.SecurityContext origSpringSecCtx = getSpringSecurityContext();
    try {
      setSpringSecurityContextLazy(username);
      return c.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new UndeclaredThrowableException(e);
    } finally {
      setSpringSecurityContext(origSpringSecCtx);
    }
  }

  public static <T> T runAsUserWithException(String username, Callable<T> c) throws Exception {
    org.springframework.security.core.context.SecurityContext origSpringSecCtx = getSpringSecurityContext();
    try {
      setSpringSecurityContextLazy(username);
      return c.call();
    } finally {
      setSpringSecurityContext(origSpringSecCtx);
    }
  }

  public static void runAs(String username, Runnable r) {
    org.springframework.security.core.context.SecurityContext origSpringSecCtx = getSpringSecurityContext();
    try {
      setSpringSecurityContextLazy(username);
      r.run();
    } finally {
      setSpringSecurityContext(origSpringSecCtx);
    }
  }

  /**
   * Installs the given details directly, with no service lookup.
   */
  public static void runAs(UserDetails userDetails, Runnable r) {
    org.springframework.security.core.context.SecurityContext origSpringSecCtx = getSpringSecurityContext();
    try {
      setSpringSecurityContext(userDetails);
      r.run();
    } finally {
      setSpringSecurityContext(origSpringSecCtx);
    }
  }

  /**
   * When an authentication already exists, c runs under it. For example, a request thread signed
   * in as another user keeps that identity, while a thread with no token runs as username through
   * runAs.
   */
  public static <T> T runAsUserIfNoContextSet(String username, Callable<T> c) {
    if(!hasAuthToken()) {
      return runAs(username, c);
    }

    try {
      return c.call();
    } catch (Exception e) {
      // Only this no-switch path wraps checked exceptions in RuntimeException; the runAs path
      // above wraps them in UndeclaredThrowableException.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    }
  }

  public static String getCurrentUserUuid() {
    // Fails in the same way as getCurrentSecurityContext when no user context is set.
    UserProfile profile = ((AppianUserDetails) getCurrentSecurityContext()).getUserProfile();
    return profile.getUuid();
  }

  public static String getCurrentUsername() {
    UserProfile profile = ((AppianUserDetails) getCurrentSecurityContext()).getUserProfile();
    return profile.getUsername();
  }
}
