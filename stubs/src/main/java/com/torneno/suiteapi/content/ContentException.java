// Stand-in for the content store's error (a host, not rebuilt).
package com.torneno.suiteapi.content;

/** A content item is missing or the store cannot be read or written. */
public class ContentException extends Exception {

  private static final long serialVersionUID = 1L;

  public ContentException(String message) {
    super(message);
  }

  public ContentException(String message, Throwable cause) {
    super(message, cause);
  }
}
