package com.torneno.type.refs;

/**
 * A reference to one record of a record type.
 */
public interface RecordReferenceRef extends Ref<Object, String> {
  RecordTypeRef getRecordTypeRef();
}
