// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.suiteapi.type;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A value with its type id. Dictionaries and records hold a Map of text-typed keys to typed
 * values, lists hold an array.
 */
public class TypedValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long instanceType;
    private Object value;

    public TypedValue() {
    }

    public TypedValue(Long instanceType) {
        this.instanceType = instanceType;
    }

    public TypedValue(Long instanceType, Object value) {
        this.instanceType = instanceType;
        this.value = value;
    }

    public Long getInstanceType() {
        return instanceType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypedValue && Objects.equals(instanceType, ((TypedValue) o).instanceType)
            && Objects.deepEquals(value, ((TypedValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceType, value instanceof Object[] ? Arrays.deepHashCode((Object[]) value) : Objects.hashCode(value));
    }

    @Override
    public String toString() {
        return "TypedValue[" + instanceType + "]" + (value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value);
    }
}
