// Stand-in for the platform's record type (a host, not rebuilt).
package com.torneno.record.domain;

import com.torneno.type.refs.RecordTypeRef;

/** A record type, known here only by its reference. */
public class RecordType {

  private final RecordTypeRef ref;

  public RecordType(RecordTypeRef ref) {
    this.ref = ref;
  }

}
