// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.suiteapi.type;

/** Looks data types up by id. */
public interface TypeService {
    Datatype getType(Long id);
}
