/*
 * Runs the e-mailed code step for a signed-in user on each request: it either lets the request
 * through, serves or checks the code page, resends a code, or redirects to the code page. The
 * session carries the state between requests: the skip mark, the sent marker, the wrong-attempt
 * count and the page first asked for. Sending goes through the rate limit check before
 * MfaVerificationCodeManager creates a code. Checking is also done by MfaVerificationCodeManager.
 */
package com.torneno.security.auth.mfa;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.mfa.exceptions.MfaVerificationCodeException;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * The sign-in step of the e-mailed code. A signed-in member of the MFA group
 * ({@link AdminSecurityConfiguration#getMfaGroupSelection()}, with the MFA e-mail toggle on) reaches
 * only the code page ({@link MfaCommon#MFA_VERIFICATION_CODE_PATH}) and the resend page
 * ({@link MfaCommon#MFA_RESEND_CODE_PATH}) until a right code is entered; the page it asked for is
 * kept in the session ({@link MfaCommon#MFA_DESTINATION_URL}) and reached after the code. Once
 * checked, the session holds the username under {@link MfaCommon#MFA_SKIP_VERIFICATION_CODE_CHECK_SESSION_KEY}.
 */
public class MfaVerificationCodeFilter extends OncePerRequestFilter {
  static final String VIEW = "/personalization/mfa_verification_code.jsp";
  static final String MESSAGE_ATTRIBUTE = "mfaMessage";
  static final String CODE_PARAMETER = "verificationCode";
  private static final String MSG_WRONG_CODE = "error.login.wrongVerificationCode";

  private final MfaVerificationCodeManager mfaVerificationCodeManager;
  private final FeatureToggleClient featureToggleClient;
  private final AdminSecurityConfiguration adminSecurityConfiguration;
  private final GroupServiceHelper groupServiceHelper;

  public MfaVerificationCodeFilter(MfaVerificationCodeManager mfaVerificationCodeManager,
      FeatureToggleClient featureToggleClient, AdminSecurityConfiguration adminSecurityConfiguration,
      GroupServiceHelper groupServiceHelper) {
    this.mfaVerificationCodeManager = mfaVerificationCodeManager;
    this.featureToggleClient = featureToggleClient;
    this.adminSecurityConfiguration = adminSecurityConfiguration;
    this.groupServiceHelper = groupServiceHelper;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws ServletException, IOException {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Anonymous requests and other principal types pass untouched, so the step applies only to
    // UserDetailsAndSecurityContext principals.
    if (authentication == null || !(authentication.getPrincipal() instanceof UserDetailsAndSecurityContext)) {
      chain.doFilter(request, response);
      return;
    }
    UserDetailsAndSecurityContext user = (UserDetailsAndSecurityContext) authentication.getPrincipal();
    HttpSession session = request.getSession();
    // The mark holds a username rather than a flag, so it counts only for that same user; if the
    // attribute is absent, equals is false and the checks run.
    if (user.getUsername().equals(session.getAttribute(MfaCommon.MFA_SKIP_VERIFICATION_CODE_CHECK_SESSION_KEY))) {
      chain.doFilter(request, response);
      return;
    }
    // Users who need no code are marked at once, so later requests in this session skip the group
    // lookup; the result stays for the session's lifetime.
    if (!isCodeRequired(user)) {
      session.setAttribute(MfaCommon.MFA_SKIP_VERIFICATION_CODE_CHECK_SESSION_KEY, user.getUsername());
      chain.doFilter(request, response);
      return;
    }

    // The path is taken relative to the context: URI "/suite/tempo" with context "/suite" gives
    // "/tempo".
    String path = request.getRequestURI().substring(request.getContextPath().length());
    RequestAttributes previous = RequestContextHolder.getRequestAttributes();
    // This binds the current request so code run in these branches can reach it through
    // RequestContextHolder; the outer binding is kept and put back in finally.
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
    try {
      if (path.equals("/" + MfaCommon.MFA_VERIFICATION_CODE_PATH)) {
        if ("POST".equals(request.getMethod())) {
          checkCode(request, response, user, session);
          return;
        }
        // A page view sends a code only while the sent marker is absent, so reloads after it is
        // set send nothing new; a correct code clears the marker.
        if (session.getAttribute(MfaCommon.MFA_VERIFICATION_CODE_SENT_SESSION_KEY) == null) {
          sendCode(request, user);
        }
        request.getRequestDispatcher(VIEW).forward(request, response);
      } else if (path.equals("/" + MfaCommon.MFA_RESEND_CODE_PATH)) {
        // A resend ignores the sent marker and always asks, but it is still bounded by the rate
        // limit in sendCode.
        sendCode(request, user);
        request.getRequestDispatcher(VIEW).forward(request, response);
      } else {
        // Only a GET is remembered, and only the first one, so later pages don't replace it: GET
        // /tempo?x=1 stores "/tempo?x=1".
        if ("GET".equals(request.getMethod()) && session.getAttribute(MfaCommon.MFA_DESTINATION_URL) == null) {
          String query = request.getQueryString();
          session.setAttribute(MfaCommon.MFA_DESTINATION_URL, query == null ? path : path + "?" + query);
        }
        response.sendRedirect(request.getContextPath() + "/" + MfaCommon.MFA_VERIFICATION_CODE_PATH);
      }
    } catch (MfaVerificationCodeException e) {
      throw new ServletException(e);
    } finally {
      // The binding is restored after a forward, a redirect or an exception alike.
      RequestContextHolder.setRequestAttributes(previous);
    }
  }

  private boolean isCodeRequired(UserDetailsAndSecurityContext user) throws ServletException {
    String mfaGroupUuid = adminSecurityConfiguration.getMfaGroupSelection();
    // With no MFA group configured or the e-mail toggle off, no user needs a code.
    if (mfaGroupUuid == null || !featureToggleClient.isFeatureEnabled(MfaCommon.EMAIL_FEATURE_TOGGLE_KEY)) {
      return false;
    }
    try {
      return groupServiceHelper.isUserMemberOfAuthGroup(user.getUsername(), mfaGroupUuid, false);
    } catch (InvalidGroupException | InvalidUserException e) {
      throw new ServletException(e);
    }
  }

  /** Sends a new code when the rate limit allows it, else leaves the message for the page. */
  private void sendCode(HttpServletRequest request, UserDetailsAndSecurityContext user)
      throws MfaVerificationCodeException {
    // A code is generated and persisted only when the tracker admits another send; otherwise the
    // denial is audited and the blocked message is left for the page.
    if (MfaRateLimitingUtils.trackCodeSendIfAllowedWithFtCheck(user)) {
      mfaVerificationCodeManager.generateAndPersistVerificationCode(user);
    } else {
      MfaVerificationCodeAuditLog.logEvent(user.getUsername(), "", request.getRemoteAddr(), MfaMethod.EMAIL,
          MfaAuditEvent.CODE_REQUEST_DENIED, "null");
      request.setAttribute(MESSAGE_ATTRIBUTE, message(request, MfaCommon.MSG_CODE_SEND_BLOCKED));
    }
  }

  private void checkCode(HttpServletRequest request, HttpServletResponse response, UserDetailsAndSecurityContext user,
      HttpSession session) throws MfaVerificationCodeException, ServletException, IOException {
    String code = request.getParameter(CODE_PARAMETER);
    // A missing parameter is checked as an empty string, and surrounding spaces are trimmed before
    // the check.
    if (mfaVerificationCodeManager.isVerificationCodeValid(user, code == null ? "" : code.trim())) {
      // On success the user is marked, the counters are cleared and the saved page is taken out
      // before the redirect, so it is used once.
      session.setAttribute(MfaCommon.MFA_SKIP_VERIFICATION_CODE_CHECK_SESSION_KEY, user.getUsername());
      session.removeAttribute(MfaCommon.MFA_VERIFICATION_CODE_ATTEMPTS_SESSION_KEY);
      session.removeAttribute(MfaCommon.MFA_VERIFICATION_CODE_SENT_SESSION_KEY);
      String destination = (String) session.getAttribute(MfaCommon.MFA_DESTINATION_URL);
      session.removeAttribute(MfaCommon.MFA_DESTINATION_URL);
      // The stored page is relative to the context, so "/suite" plus "/tempo?x=1" gives the
      // target; with nothing saved the target is the context root.
      response.sendRedirect(request.getContextPath() + (destination == null ? "/" : destination));
      return;
    }
    Integer attempts = (Integer) session.getAttribute(MfaCommon.MFA_VERIFICATION_CODE_ATTEMPTS_SESSION_KEY);
    // The count starts at 1 and grows by one per wrong code; this filter only records it.
    session.setAttribute(MfaCommon.MFA_VERIFICATION_CODE_ATTEMPTS_SESSION_KEY, attempts == null ? 1 : attempts + 1);
    request.setAttribute(MESSAGE_ATTRIBUTE, message(request, MSG_WRONG_CODE));
    request.getRequestDispatcher(VIEW).forward(request, response);
  }

  private static String message(HttpServletRequest request, String key) {
    ResourceBundle bundle = ResourceBundle.getBundle(MfaCommon.MSG_BUNDLE_KEY, request.getLocale());
    // If the bundle lacks the key, the key text itself is shown.
    return bundle.containsKey(key) ? bundle.getString(key) : key;
  }
}
