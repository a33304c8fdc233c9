/*
 * Issues and checks six-digit email verification codes for multi-factor sign-in.
 * generateAndPersistVerificationCode creates a code and stores only its hash, with a five-minute
 * expiry, through the persistence bean. It then sends the plain code through the sender, flags the
 * HTTP session and writes an audit entry. isVerificationCodeValid later reads the stored object
 * back, rejects a missing or expired code, and compares hashes. Both methods need a request bound
 * to the current thread, because the session and the client IP come from RequestContextHolder.
 */
package com.torneno.security.auth.mfa;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.security.auth.mfa.exceptions.MfaVerificationCodeException;
import com.torneno.security.auth.mfa.exceptions.MfaVerificationNoCodeFoundException;
import com.torneno.security.auth.mfa.metrics.MfaPerformanceMetricsLogger;
import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class MfaVerificationCodeManagerImpl implements MfaVerificationCodeManager {

  /**
   * Number of digits in a code; getNewVerificationCode draws below 10^6 and zero-pads to this
   * width.
   */
  private static final int VERIFICATION_CODE_LENGTH = 6;
  /**
   * Added to the clock at generation, so 300 s becomes an expiry 300000 ms after that moment.
   */
  public static final int VERIFICATION_CODE_EXPIRATION_IN_SECONDS = 300;
  public static final int BASE_10 = 10;

  private static final Logger LOG = LoggerFactory.getLogger(MfaVerificationCodeManagerImpl.class);

  private final SecureRandom secureRandom;
  private final MfaVerificationCodePersistence mfaVerificationCodePersistence;
  private final MfaVerificationCodeHasher mfaVerificationCodeHasher;
  private final VerificationCodeSender verificationCodeSender;

  public MfaVerificationCodeManagerImpl(MfaVerificationCodePersistence mfaVerificationCodePersistence, MfaVerificationCodeHasher mfaVerificationCodeHasher, VerificationCodeSender verificationCodeSender) {
    this.mfaVerificationCodePersistence = mfaVerificationCodePersistence;
    this.mfaVerificationCodeHasher = mfaVerificationCodeHasher;
    this.verificationCodeSender = verificationCodeSender;
    secureRandom = new SecureRandom();
  }

  @Override
  public void generateAndPersistVerificationCode(UserDetailsAndSecurityContext userDetails) throws MfaVerificationCodeException {
    // Start of the duration reported to MfaPerformanceMetricsLogger, which covers generation,
    // hashing, storage, sending and logging.
    long startTime = System.currentTimeMillis();
    String verificationCode = getNewVerificationCode();
    byte[] hashedVerificationCode = getHashedVerificationCode(verificationCode);
    long expirationTsInMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(VERIFICATION_CODE_EXPIRATION_IN_SECONDS);
    MfaVerificationCodeObject verificationCodeObject = new MfaVerificationCodeObject(hashedVerificationCode, expirationTsInMillis);
    // Storing comes before sending, so if persistence throws, no code reaches the user. The stored
    // object holds only the hash, never the plain code.
    mfaVerificationCodePersistence.persistVerificationCode(userDetails, verificationCodeObject);
    // The plain code exists only inside this method. The returned destination is used only for the
    // audit line.
    String sentTo = verificationCodeSender.send(userDetails, verificationCode);
    HttpServletRequest request = getHttpServletRequest();
    HttpSession httpSession = getSession(request);

    // Flag in the session that a verification code has been sent
    httpSession.setAttribute("verification_code_sent", Boolean.TRUE);
    // The code ID from the stored object links this CODE_SENT entry to the verification entries
    // written later.
    MfaVerificationCodeAuditLog.logEvent(userDetails.getUsername(), sentTo, request.getRemoteAddr(), MfaMethod.EMAIL, MfaAuditEvent.CODE_SENT, verificationCodeObject.getCodeID());
    MfaPerformanceMetricsLogger.logVerificationCodeGenerationAndPersistTime(System.currentTimeMillis() - startTime);
  }

  /**
   * Check whether the verification code entered by the user is correct
   *
   * @param verificationCode the code entered by the user
   */
  @Override
  public boolean isVerificationCodeValid(UserDetailsAndSecurityContext userDetails, String verificationCode) throws MfaVerificationCodeException {
    // Fetched first so that every outcome, including the no-code case, can record the client IP.
    // This throws if no request is bound.
    HttpServletRequest request = getHttpServletRequest();
    MfaVerificationCodeObject persistedVerificationCode;
    try {
      // Only the no-code case is caught here. Any other MfaVerificationCodeException from the
      // lookup, such as a session value of the wrong type, reaches the caller.
      persistedVerificationCode = mfaVerificationCodePersistence.retrieveVerificationCode(userDetails);
    } catch (MfaVerificationNoCodeFoundException e) {
      LOG.warn("No code found for user {}. They probably have not received any code due to rate limiting.", userDetails.getUserUuid(), e);
      // With no stored object there is no code ID, so the literal "null" is logged in its place
      // and the destination is left blank.
      MfaVerificationCodeAuditLog.logEvent(userDetails.getUsername(), "", request.getRemoteAddr(), MfaMethod.EMAIL, MfaAuditEvent.CODE_VERIFICATION_FAILED, "null");
      ProductMetricsAggregatedDataCollector.recordData(MfaMetricsConstants.MFA_EMAIL_VERIFICATION_FAILURE);
      return false;
    }

    // Check for code expiration
    if (System.currentTimeMillis() > persistedVerificationCode.getVerificationCodeExpirationTs()) {
      LOG.warn("Expired Verification Code for MFA CodeId: {}", persistedVerificationCode.getCodeID());
      // The expired code is removed, so the next attempt takes the no-code path instead of hitting
      // the expiry check again.
      mfaVerificationCodePersistence.invalidateVerificationCode(userDetails);
      MfaVerificationCodeAuditLog.logEvent(userDetails.getUsername(), "", request.getRemoteAddr(), MfaMethod.EMAIL, MfaAuditEvent.CODE_VERIFICATION_FAILED_EXPIRED_CODE, persistedVerificationCode.getCodeID());
      ProductMetricsAggregatedDataCollector.recordData(MfaMetricsConstants.MFA_EMAIL_VERIFICATION_FAILURE);
      return false;
    }

    // The entered code is hashed with the same hasher used at generation, so the two byte arrays
    // can be compared directly.
    byte[] hashedVerificationCode = mfaVerificationCodeHasher.getHashedVerificationCode(verificationCode);
    // Use static method MessageDigest.isEqual() to prevent timing attacks by comparing the hashed codes in constant time
    if (MessageDigest.isEqual(persistedVerificationCode.getHashedVerificationCode(), hashedVerificationCode)) {
      // Removing the code after a match makes it single-use; a second submission finds no code.
      mfaVerificationCodePersistence.invalidateVerificationCode(userDetails);
      MfaVerificationCodeAuditLog.logEvent(userDetails.getUsername(), "", request.getRemoteAddr(), MfaMethod.EMAIL, MfaAuditEvent.CODE_VERIFICATION_SUCCESS, persistedVerificationCode.getCodeID());
      ProductMetricsAggregatedDataCollector.recordData(MfaMetricsConstants.MFA_EMAIL_VERIFICATION_SUCCESS);
      return true;
    } else {
      // A wrong code is left in place, so the user can retry against the same code until it
      // expires.
      LOG.warn("Invalid Verification Code for MFA CodeID: {}", persistedVerificationCode.getCodeID());
      MfaVerificationCodeAuditLog.logEvent(userDetails.getUsername(), "", request.getRemoteAddr(), MfaMethod.EMAIL, MfaAuditEvent.CODE_VERIFICATION_FAILED, persistedVerificationCode.getCodeID());
      ProductMetricsAggregatedDataCollector.recordData(MfaMetricsConstants.MFA_EMAIL_VERIFICATION_FAILURE);
      return false;
    }
  }

  /**
   * Generates a new, unhashed verification code with the prescribed length
   *
   */
  private String getNewVerificationCode() {
    // Generates a random verification code with the prescribed length
    int verificationCode = secureRandom.nextInt((int) Math.pow(BASE_10, VERIFICATION_CODE_LENGTH));
    // The format string becomes %06d, so a draw of 4217 becomes "004217". The 10^6 bound passed to
    // nextInt keeps every draw within six digits.
    return String.format("%0" + VERIFICATION_CODE_LENGTH + "d", verificationCode);
  }

  /**
   * Generates a hashed value from the verification code parameter.
   *
   * @param verificationCode the code to be used to generate the hashed value
   */
  private byte[] getHashedVerificationCode(String verificationCode) {
    return mfaVerificationCodeHasher.getHashedVerificationCode(verificationCode);
  }

  private HttpSession getSession(HttpServletRequest httpServletRequest) {
    // getSession() with no argument creates a session if the request has none, so the sent flag
    // always has somewhere to go.
    return httpServletRequest.getSession();
  }

  private HttpServletRequest getHttpServletRequest() throws MfaVerificationCodeException {
    RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
    // RequestContextHolder yields null on a thread with no bound request. That case is turned into
    // a checked MfaVerificationCodeException.
    if (attributes != null) {
      return ((ServletRequestAttributes) attributes).getRequest();
    } else {
      LOG.error("Could not obtain RequestAttributes from context holder");
      throw new MfaVerificationCodeException("Could not obtain RequestAttributes from context holder");
    }
  }

}
