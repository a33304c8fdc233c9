package com.torneno.security.auth.mobile;

import org.springframework.security.core.AuthenticationException;

/**
 * A mobile client runs on an operating system version below the minimum the settings require.
 */
public class NewerOSVersionRequiredException extends AuthenticationException {

  public NewerOSVersionRequiredException(String clientOsVersion, String minOsVersion, String clientDisplayName) {
    super(clientDisplayName + " requires operating system version " + minOsVersion + " or newer; this device runs "
        + clientOsVersion + ".");
  }
}
