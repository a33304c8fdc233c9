package com.torneno.security.authz;

import com.torneno.common.struts.BaseViewAction;
import com.torneno.suiteapi.security.auth.AppianUserDetails;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Handles "403 Forbidden" responses: records the denied URI as an authorization event
 * and sends a 403 HTTP status.
 */
public class Forbidden extends BaseViewAction {

  private static final Logger LOG = Logger.getLogger(Forbidden.class);

  private static final String ATTR_NAME_FORBIDDEN_URI = "appian.authz.ForbiddenUri";

  @Override
  public ActionForward main(ActionMapping mapping,
                            ActionForm form,
                            HttpServletRequest request,
                            HttpServletResponse response) {
    // Logging failures are caught inside, so the 403 is always attempted.
    logForbiddenUri(request);
    try {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    } catch (IOException e) {
      // main cannot throw IOException, so it is rethrown unchecked.
      throw new RuntimeException(e);
    }
    // No forward, because sendError has already produced the response.
    return null;
  }

  /**
   * Make an audit log entry for this "URI action" that has been denied.
   * 
   * @param request The Http request triggering this View/action.
   */
  private void logForbiddenUri(HttpServletRequest request) {

    // the Uri that came up short ..
    String forbiddenUri = (String)request.getAttribute(ATTR_NAME_FORBIDDEN_URI);

    // the Uri that was originally requested
    String originalUri = getOriginalUri(request);

    // Any failure here is logged and swallowed, including a missing authentication or a principal
    // that is not AppianUserDetails.
    try {

      Timestamp now = new Timestamp(System.currentTimeMillis());
      String actionTarget = "uri";
      String actionName = getActionName(forbiddenUri, originalUri);

      // get the user data from the token
      Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
      AppianUserDetails ud = (AppianUserDetails)authentication.getPrincipal();
      String username = ud.getUsername();
      Set<String> userRoles = ud.getRoles();
      // A URI denial has no grantor or permitting roles, so these are passed as null.
      String grantorUsername = null;
      Set<String> grantorRoles = null;
      Set<String> rolesAllowingAction = null;

      // strut up an AuthorizationException
      AuthorizationException authzEx = new AuthorizationException(username,
                                                                 userRoles,
                                                                 grantorUsername,
                                                                 grantorRoles,
                                                                 actionName,
                                                                 rolesAllowingAction);

      // log the event
      AuthorizationEventMetadata authzEventMd = new AuthorizationEventMetadata(now,
                                                                               username,
                                                                               grantorUsername,
                                                                               actionTarget,
                                                                               actionName,
                                                                               authzEx);
      AuthorizationEventLogger authzLogger = new AuthorizationEventLogger();
      authzLogger.log(authzEventMd);

    } catch (Exception e) {
      LOG.error("Could not log forbidden URI. forbiddenUri=" + forbiddenUri + ", originalUri=" + originalUri, e);
    }
  }

  private String getActionName(String forbiddenUri, String originalUri) {
    // e.g., if no forward
    if (originalUri.equals(forbiddenUri)) {
      return forbiddenUri;
    }
    // else include the original URI as part of the action name
    return forbiddenUri + " (original: " + originalUri + ")";
  }

  /**
   * Returns the "original" request URI; if forwarded, that is most likely the source URI (which can differ
   * from the forwarded-to URI). Note that if we have multiple forwards, we don't know where in the
   * chain we failed.
   * 
   * @param request the current request
   * @return the original request URI without the context path
   */
  private String getOriginalUri(HttpServletRequest request) {
    // The servlet container sets this attribute on a forwarded request to the URI the client first
    // asked for.
    String originalUri  = (String) request.getAttribute("javax.servlet.forward.request_uri");
    if (originalUri == null) {
      originalUri = request.getRequestURI();
    }
    try {
      // For example, "/suite/x" with the context path "/suite" becomes "/x". If stripping fails,
      // the full URI is returned.
      return originalUri.substring(request.getContextPath().length()); // not part of URI as seen in struts mappings
    } catch (Exception ex) {
      return originalUri;
    }
  }

}
