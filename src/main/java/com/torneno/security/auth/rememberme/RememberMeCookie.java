/*
 * Parses a remember-me cookie value into its series and token inside the constructor. It throws
 * InvalidCookieException on a null value, on invalid Base64, on a part count other than two, or on
 * bad URL encoding. The getters only read the two final fields set there.
 */
package com.torneno.security.auth.rememberme;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.security.web.authentication.rememberme.InvalidCookieException;

/**
 * The series and token of a remember-me cookie value, decoded as Spring's remember-me services
 * encode it: Base64 of the URL-encoded parts joined by ':'.
 */
public class RememberMeCookie {

  private final String series;
  private final String token;

  public RememberMeCookie(String cookieValue) throws InvalidCookieException {
    if (cookieValue == null) {
      throw new InvalidCookieException("No remember-me cookie value");
    }
    StringBuilder padded = new StringBuilder(cookieValue);
    // Pads the value with '=' up to a multiple of four characters; for example, a 6-character
    // value gets two '=' to reach length 8.
    while (padded.length() % 4 != 0) {
      padded.append('=');
    }
    String decoded;
    try {
      decoded = new String(Base64.getDecoder().decode(padded.toString()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new InvalidCookieException("Cookie token was not Base64 encoded; value was '" + cookieValue + "'");
    }
    // split drops trailing empty strings, so a value such as 'series:' yields one part and is
    // rejected, as is a value with three parts.
    String[] parts = decoded.split(":");
    if (parts.length != 2) {
      throw new InvalidCookieException("Cookie token did not contain 2 tokens, but contained '" + decoded + "'");
    }
    try {
      // Each part is URL-decoded on its own after the split, so an encoded ':' inside the series
      // or token does not change the part count.
      series = URLDecoder.decode(parts[0], StandardCharsets.UTF_8.toString());
      token = URLDecoder.decode(parts[1], StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      throw new InvalidCookieException("Cookie token parts were not URL encoded");
    }
  }

  public String getSeries() {
    return series;
  }

  public String getToken() {
    return token;
  }
}
