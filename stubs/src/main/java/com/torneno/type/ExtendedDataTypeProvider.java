// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type;

import com.torneno.suiteapi.type.Datatype;

/** The type system's look-up of data types, handed to code that reads typed values. */
public interface ExtendedDataTypeProvider {
    Datatype getType(Long id);
}
