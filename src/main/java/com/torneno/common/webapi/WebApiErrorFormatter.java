package com.torneno.common.webapi;

/**
 * Writes the body of a web API error response.
 */
public interface WebApiErrorFormatter {

  /** The content type of the body that {@link #format} writes. */
  String getContentType();

  /**
   * @param code the error code, e.g. "APNX-1-5100-002"
   * @param title the error's name, e.g. "WEB_API_BAD_CREDENTIALS_ERROR"
   * @param message the localized message
   * @param resource the requested resource, or null
   */
  String format(String code, String title, String message, String resource);
}
