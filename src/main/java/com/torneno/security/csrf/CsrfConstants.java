package com.torneno.security.csrf;

/**
 * Holds some of the string identifiers for the CSRF processor.
 */
public class CsrfConstants {

  public static final String CSRF_TOKEN_REQUEST_KEY = "X-APPIAN-CSRF-TOKEN";
  public static final String CSRF_TOKEN_MULTIPART_REQUEST_KEY = "appian_mp_csrf";
  public static final String CSRF_TOKEN_COOKIE = "__appianCsrfToken";
  public static final String CSRF_TOKEN_MULTIPART_COOKIE = "__appianMultipartCsrfToken";

  // this class holds constants, so there is no reason to instantiate it
  private CsrfConstants() {}
}
