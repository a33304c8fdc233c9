package com.torneno.type.refs;

/**
 * A reference to a stored object: its numeric (or other) id and its uuid.
 */
public interface Ref<I, U> {
  I getId();

  U getUuid();
}
