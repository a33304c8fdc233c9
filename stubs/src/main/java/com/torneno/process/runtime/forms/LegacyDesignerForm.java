// Stand-in for the process engine's legacy form definitions (a host, not rebuilt).
package com.torneno.process.runtime.forms;

public final class LegacyDesignerForm {

  private LegacyDesignerForm() {
  }

  /** How a form is laid out. */
  public enum FormFormats {
    NORMAL
  }
}
