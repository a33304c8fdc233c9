// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type.value;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.util.Map;

/** Reads into a typed value: a field of a dictionary or record, then its plain value. */
public final class TvFacade {
    private final TypedValue typedValue;
    private final ExtendedDataTypeProvider dataTypeProvider;

    private TvFacade(TypedValue typedValue, ExtendedDataTypeProvider dataTypeProvider) {
        this.typedValue = typedValue;
        this.dataTypeProvider = dataTypeProvider;
    }

    public static TvFacade create(TypedValue typedValue, ExtendedDataTypeProvider dataTypeProvider) {
        return new TvFacade(typedValue, dataTypeProvider);
    }

    /** The field with the given name; a missing field (or a value without fields) reads as null. */
    public TvFacade valAt(String fieldName) {
        Object raw = typedValue == null ? null : typedValue.getValue();
        TypedValue field = null;
        if (raw instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                Object key = e.getKey() instanceof TypedValue ? ((TypedValue) e.getKey()).getValue() : e.getKey();
                if (fieldName.equals(key)) {
                    field = e.getValue() instanceof TypedValue ? (TypedValue) e.getValue() : new TypedValue(null, e.getValue());
                    break;
                }
            }
        }
        return new TvFacade(field, dataTypeProvider);
    }

    public Object value() {
        return typedValue == null ? null : typedValue.getValue();
    }

    public TypedValue typedValue() {
        return typedValue;
    }
}
