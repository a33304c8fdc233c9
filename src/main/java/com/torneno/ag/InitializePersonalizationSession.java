/*
 * Reads the user profile kept in the session under "upfs" and stores a display name for it, built
 * from first and last name, falling back to the username when both are blank.
 */
package com.torneno.ag;

import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Puts the signed-in user's display name into the new session.
 */
public final class InitializePersonalizationSession {
  private InitializePersonalizationSession() {
  }

  public static void initialize(HttpServletRequest request, UserService userService) {
    HttpSession session = request.getSession();
    Object user = session.getAttribute("upfs");
    if (user instanceof UserProfile) {
      UserProfile profile = (UserProfile) user;
      // A missing part counts as empty and trim drops the joining space, so first "Ana" with no
      // last name gives "Ana", and no name at all gives "", which selects the username.
      String first = profile.getFirstName() == null ? "" : profile.getFirstName();
      String last = profile.getLastName() == null ? "" : profile.getLastName();
      String name = (first + " " + last).trim();
      session.setAttribute("userDisplayName", name.isEmpty() ? profile.getUsername() : name);
    }
  }
}
