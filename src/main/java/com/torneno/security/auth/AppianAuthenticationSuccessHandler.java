package com.torneno.security.auth;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.user.service.GroupLandingPageService;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.suiteapi.security.auth.PasswordStatus;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

/**
 * Custom {@link AuthenticationSuccessHandler} based on
 * {@link org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler}.
 * Users authenticated by the Appian internal provider whose password status is not normal are sent
 * to the set password page, and a SAML return URL stored in the session (or else the OIDC one the
 * OIDC filter put on the request, or else the start page of the user's groups) takes precedence
 * over the default target.
 */
public class AppianAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler implements AuthenticationSuccessHandler {
  
  public AppianAuthenticationSuccessHandler(RedirectStrategy redirectStrategy) {
    setRedirectStrategy(redirectStrategy);
  }

  @Override
  public void onAuthenticationSuccess(final HttpServletRequest request, final HttpServletResponse response,
          final Authentication authentication) throws IOException, ServletException {
    // The principal must be an AppianUserDetails, or a ClassCastException is thrown.
    final AppianUserDetails ud = (AppianUserDetails) authentication.getPrincipal();
    final PasswordStatus pwStatus = ud.getPasswordStatus();

    // If user is authenticated through the Appian internal provider (vs. external providers such as LDAP) and has
    // a password status other than normal, then redirect to the set password page.
    if (ud.isAuthenticatedByAppianInternalProvider() && !PasswordStatus.NORMAL.equals(pwStatus)) {
      getRedirectStrategy().sendRedirect(request, response, "/personalization/setpassword.none");
      // Returning here skips the saved-request redirect in the superclass.
      return;
    }

    super.onAuthenticationSuccess(request, response, authentication);
  }
  
  @Override
  protected String determineTargetUrl(HttpServletRequest request, final HttpServletResponse response) {
    //If there is a return url stored in the session (SAML) or on the request (OIDC), use it instead.
    String returnUrl = (String)request.getSession().getAttribute("SAML-RETURN-URL-KEY");
    if (StringUtils.isEmpty(returnUrl)) { returnUrl = (String) request.getAttribute("OIDC-RETURN-URL-KEY"); }
    if (StringUtils.isEmpty(returnUrl)) { returnUrl = getGroupStartPage(); }
    if (StringUtils.isEmpty(returnUrl)){
      return super.determineTargetUrl(request, response);
    }else{
      return returnUrl;
    }
  }

  /** The start page set for the signed-in user's groups, if any (on a copy of the ids: the service edits the set). */
  private static String getGroupStartPage() {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if (auth == null || !(auth.getPrincipal() instanceof AppianUserDetails)) {
      return null;
    }
    Set<Long> groupIds = new HashSet<>();
    ((AppianUserDetails) auth.getPrincipal()).getMemberGroupRefs().forEach(group -> groupIds.add(group.getId()));
    List<String> urls = ApplicationContextHolder.getBean(GroupLandingPageService.class).getUrlsForGroups(groupIds);
    return urls.isEmpty() ? null : urls.get(0);
  }
  

}
