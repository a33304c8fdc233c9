package com.torneno.type.refs;

/**
 * A reference to a record type.
 */
public interface RecordTypeRef extends Ref<Object, String> {
}
