/*
 * Builds a ServiceContext from a request, a session or a user profile. Only the request variant
 * passes a locale, the request's own. All variants leave the time zone null, so ServiceContextImpl
 * fills in the JVM default.
 */
package com.torneno.services;

import com.torneno.security.SecurityConstants;
import com.torneno.suiteapi.personalization.UserProfile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Builds the service context of a web request: the user signed in to the session (session attribute
 * "upfs"), or the anonymous user.
 */
public final class WebServiceContextFactory {
  private static final String USER_PROFILE_ATTRIBUTE = "upfs";

  private WebServiceContextFactory() {
  }

  public static ServiceContext getServiceContext(HttpServletRequest request) {
    // getSession(false) returns null instead of creating a session, so a request without one gets
    // the anonymous user and no new session is started.
    HttpSession session = request.getSession(false);
    return new ServiceContextImpl(usernameOf(session), request.getLocale(), null);
  }

  public static ServiceContext getServiceContext(HttpSession session) {
    return new ServiceContextImpl(usernameOf(session), null, null);
  }

  public static ServiceContext getServiceContext(UserProfile user) {
    // A null profile throws NullPointerException here.
    return new ServiceContextImpl(user.getUsername(), null, null);
  }

  private static String usernameOf(HttpSession session) {
    Object user = session == null ? null : session.getAttribute(USER_PROFILE_ATTRIBUTE);
    // A missing attribute, or one that is not a UserProfile, falls back to the anonymous username.
    return user instanceof UserProfile ? ((UserProfile) user).getUsername() : SecurityConstants.ANONYMOUS_USERNAME;
  }
}
