package com.torneno.security.auth.mobile;

import org.springframework.security.core.AuthenticationException;

/**
 * The settings require a passcode lock on mobile devices and the client did not report one.
 */
public class PasscodeLockRequiredException extends AuthenticationException {

  public PasscodeLockRequiredException() {
    super("A passcode lock is required on this device.");
  }
}
