// Stand-in for the platform's search-index helpers (a host library, not rebuilt).
package com.appian.lucene;

import java.util.Collection;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public final class Documents {

  private Documents() {
  }

  /**
   * Adds one field instance per value under the same name. A null or empty collection adds the
   * null token once, so that "no value" can itself be searched for.
   */
  public static void addMultiValuedField(Document document, String name, Collection<String> values, String nullToken,
      Field.Store store, Fields.Analyzed analyzed) {
    if (values == null || values.isEmpty()) {
      document.add(new Field(name, nullToken, store, analyzed.toIndex()));
      return;
    }
    for (String value : values) {
      document.add(new Field(name, value == null ? nullToken : value, store, analyzed.toIndex()));
    }
  }
}
