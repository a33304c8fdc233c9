// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type.util;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builders of typed values. */
public final class TypedValues {
    private TypedValues() {
    }

    public static TypedValue tvString(String s) {
        return new TypedValue(AppianTypeLong.STRING, s);
    }

    public static TypedValue tvTimestamp(Timestamp ts) {
        return new TypedValue(AppianTypeLong.TIMESTAMP, ts);
    }

    public static TypedValue tvDictionary(Map<TypedValue, TypedValue> entries) {
        return new TypedValue(AppianTypeLong.DICTIONARY, new LinkedHashMap<>(entries));
    }
}
