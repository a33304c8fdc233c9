package com.torneno.core;

/** Constants of the expression engine. */
public final class Constants {
  /** The engine's boolean values are the integers 1 and 0. */
  public static final Integer BOOLEAN_TRUE = 1;
  public static final Integer BOOLEAN_FALSE = 0;

  private Constants() {
  }
}
