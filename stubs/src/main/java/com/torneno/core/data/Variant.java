// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Objects;

/** A value of any type, held in lists of variant, records and dictionaries. */
public class Variant implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Value<?> value;

    public Variant(Value<?> value) {
        this.value = value == null ? Value.getNull() : value;
    }

    public Object getValue() {
        return value.getValue();
    }

    public Type<?> getType() {
        return value.getType();
    }

    public Value<?> toValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Variant && Objects.equals(value, ((Variant) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
