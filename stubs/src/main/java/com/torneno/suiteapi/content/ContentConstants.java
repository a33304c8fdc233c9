// Stand-in for the content store's constants (a host, not rebuilt).
package com.torneno.suiteapi.content;

public final class ContentConstants {

  private ContentConstants() {
  }

  /** Asks for the current version of a document. */
  public static final Integer VERSION_CURRENT = -1;
}
