// Stand-in for the platform's search-index helpers (a host library, not rebuilt).
package com.appian.lucene;

import org.apache.lucene.document.Field;

public final class Fields {

  private Fields() {
  }

  /** Whether a field's text is split into terms by the analyzer. */
  public enum Analyzed {
    NO(Field.Index.NOT_ANALYZED),
    YES(Field.Index.ANALYZED);

    private final Field.Index index;

    Analyzed(Field.Index index) {
      this.index = index;
    }

    public Field.Index toIndex() {
      return index;
    }
  }
}
