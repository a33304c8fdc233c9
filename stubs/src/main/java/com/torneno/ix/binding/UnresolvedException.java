// Stand-in for the platform's import/export binding error (a host, not rebuilt).
package com.torneno.ix.binding;

/** A reference (e.g. a uuid) could not be resolved to an object. */
public class UnresolvedException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnresolvedException(String message) {
    super(message);
  }
}
