// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.util;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** Builds and reads a dictionary. */
public class FluentDictionary {
    private final Dictionary dictionary;

    private FluentDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    public static FluentDictionary create() {
        return new FluentDictionary(new Dictionary());
    }

    /** Reads a dictionary value (a record value is read field by field). */
    public static FluentDictionary fromExistingDictionary(Value<?> value) {
        Object raw = value.getRuntimeValue().getValue();
        if (raw instanceof Record) {
            return new FluentDictionary(((Record) raw).toDictionary());
        }
        return new FluentDictionary(Type.DICTIONARY.valueOf(raw).getValue());
    }

    public FluentDictionary put(String key, Value<?> value) {
        dictionary.put(key, value);
        return this;
    }

    public Value get(String key) {
        return dictionary.getValue(key);
    }

    public Dictionary toDictionary() {
        return dictionary;
    }

    public Value<Dictionary> toValue() {
        return Type.DICTIONARY.valueOf(dictionary);
    }
}
