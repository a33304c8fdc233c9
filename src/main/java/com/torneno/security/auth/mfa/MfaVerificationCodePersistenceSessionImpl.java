/*
 * Stores the current verification code object under one fixed key in the session of the request
 * bound to the current thread. persistVerificationCode overwrites any earlier code,
 * retrieveVerificationCode returns it or throws, and invalidateVerificationCode removes it. The
 * user argument appears only in log messages, so a stored code belongs to the session, not to a
 * particular user.
 */
package com.torneno.security.auth.mfa;

import com.torneno.security.auth.mfa.exceptions.MfaVerificationCodeException;
import com.torneno.security.auth.mfa.exceptions.MfaVerificationNoCodeFoundException;
import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Keeps the verification code object in the HTTP session of the current request.
 */
public class MfaVerificationCodePersistenceSessionImpl implements MfaVerificationCodePersistence {

  /**
   * The manager's "verification_code_sent" flag uses a different key, so invalidating the code
   * leaves that flag in the session.
   */
  public static final String MFA_VERIFICATION_CODE_OBJ_SESSION_KEY = "verification_code_obj";

  private static final Logger LOG = LoggerFactory.getLogger(MfaVerificationCodePersistenceSessionImpl.class);

  @Override
  public void persistVerificationCode(UserDetailsAndSecurityContext userDetail, MfaVerificationCodeObject verificationCodeObject) throws MfaVerificationCodeException {
    HttpSession session = getSession();

    LOG.debug("Persisting Verification Code for user {}", userDetail.getName());
    // Replaces any earlier code, so only the most recently sent code can be verified.
    session.setAttribute(MFA_VERIFICATION_CODE_OBJ_SESSION_KEY, verificationCodeObject);
  }

  @Override
  public MfaVerificationCodeObject retrieveVerificationCode(UserDetailsAndSecurityContext userDetail) throws MfaVerificationCodeException {
    HttpSession session = getSession();

    LOG.debug("Retrieving Verification Code for user {}", userDetail.getName());
    Object verificationCodeObj = session.getAttribute(MFA_VERIFICATION_CODE_OBJ_SESSION_KEY);
    // instanceof is false for null, so a missing value also falls into the else branch, where it
    // is told apart from a value of the wrong type.
    if (verificationCodeObj instanceof MfaVerificationCodeObject) {
      return (MfaVerificationCodeObject) verificationCodeObj;
    } else {
      if (verificationCodeObj == null) {
        // A missing code gets its own exception type, which the manager catches and turns into a
        // false result with an audit entry.
        throw new MfaVerificationNoCodeFoundException();
      }
      LOG.error("For user uuid '{}', Unexpected type for Verification Code session object: {}", userDetail.getUserUuid(), verificationCodeObj.getClass().getSimpleName());
      // A value of any other type under this key is reported as a general failure, not as a
      // missing code.
      throw new MfaVerificationCodeException("Unexpected type for Verification Code session object");
    }
  }

  @Override
  public void invalidateVerificationCode(UserDetailsAndSecurityContext userDetail) throws MfaVerificationCodeException {
    HttpSession httpSession = getSession();

    LOG.debug("Invalidating Verification Code object previously stored in session");
    // Under the servlet contract, removing a key with no bound value leaves the session unchanged,
    // so calling this with no code stored does nothing.
    httpSession.removeAttribute(MFA_VERIFICATION_CODE_OBJ_SESSION_KEY);
  }

  private HttpSession getSession() throws MfaVerificationCodeException {
    HttpSession session = null;
    RequestAttributes attribs = RequestContextHolder.getRequestAttributes();
    if (attribs != null) {
      HttpServletRequest request = ((ServletRequestAttributes) attribs).getRequest();
      // getSession() creates a session when none exists, so all three operations get a session
      // whenever a request is bound.
      session = request.getSession();
    } else {
      LOG.error("Could not obtain RequestAttributes from context holder");
      throw new MfaVerificationCodeException("Could not obtain RequestAttributes from context holder");
    }
    return session;
  }
}
