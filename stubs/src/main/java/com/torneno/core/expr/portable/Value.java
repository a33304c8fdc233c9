// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/** A typed engine value. */
public class Value<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Value TRUE = new Value<>(Type.BOOLEAN, Type.BOOLEAN_TRUE);
    public static final Value FALSE = new Value<>(Type.BOOLEAN, Type.BOOLEAN_FALSE);

    private final Type<T> type;
    private final T value;

    public Value(Type<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public static <T> Value<T> getNull() {
        @SuppressWarnings("unchecked")
        Value<T> v = (Value<T>) new Value<>(Type.NULL, null);
        return v;
    }

    public Type<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    /** The value itself, or the value a variant holds. */
    public Value<?> getRuntimeValue() {
        if (value instanceof Variant) {
            return ((Variant) value).toValue().getRuntimeValue();
        }
        return this;
    }

    public boolean booleanValue() {
        Object v = getRuntimeValue().getValue();
        if (v == null) {
            return false;
        }
        return Type.BOOLEAN_TRUE.equals(Type.BOOLEAN.convert(v));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Value)) {
            return false;
        }
        Value<?> other = (Value<?>) o;
        return Objects.equals(type, other.type) && Objects.deepEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value instanceof Object[] ? Arrays.deepHashCode((Object[]) value) : Objects.hashCode(value));
    }

    /** The engine's text form: lists as {a, b}, dictionaries as [k: v]. */
    @Override
    public String toString() {
        if (value == null) {
            return "";
        }
        if (value instanceof Object[]) {
            StringBuilder sb = new StringBuilder("{");
            Object[] items = (Object[]) value;
            for (int i = 0; i < items.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(items[i] == null ? "" : items[i]);
            }
            return sb.append('}').toString();
        }
        if (type == Type.BOOLEAN) {
            return booleanValue() ? "true" : "false";
        }
        if (value instanceof Dictionary || value instanceof Record) {
            return value.toString();
        }
        return String.valueOf(value);
    }
}
