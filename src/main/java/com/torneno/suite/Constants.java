package com.torneno.suite;

/** Site-wide constants. */
public final class Constants {
  /** The default context path of the web application (without slashes). */
  public static final String APPLICATION_CONTEXT = "suite";

  private Constants() {
  }
}
