// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.util;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A growing list of values that becomes a list-of-variant value. */
public class FluentValueList implements Iterable<Value> {
    private final List<Value> values = new ArrayList<>();

    public static FluentValueList create() {
        return new FluentValueList();
    }

    /** The items of a list value (a single non-list value gives a one-item list, null gives none). */
    public static FluentValueList createFromExisting(Value<?> listValue) {
        FluentValueList list = new FluentValueList();
        Value<?> v = listValue == null ? null : listValue.getRuntimeValue();
        if (v == null || v.isNull()) {
            return list;
        }
        Object raw = v.getValue();
        if (raw.getClass().isArray()) {
            Type<?> elementType = v.getType().isListType() ? v.getType().getElementType() : null;
            for (int i = 0; i < Array.getLength(raw); i++) {
                Object item = Array.get(raw, i);
                if (item instanceof Variant) {
                    list.add(((Variant) item).toValue());
                } else if (elementType != null) {
                    list.add(elementType.valueOf(item));
                } else {
                    list.add(Type.toValue(item));
                }
            }
        } else {
            list.add(v);
        }
        return list;
    }

    public FluentValueList add(Value value) {
        values.add(value == null ? Value.getNull() : value);
        return this;
    }

    public int size() {
        return values.size();
    }

    public Value get(int index) {
        return values.get(index);
    }

    @Override
    public Iterator<Value> iterator() {
        return values.iterator();
    }

    public Value<Variant[]> toValue() {
        Variant[] items = new Variant[values.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Variant(values.get(i));
        }
        return new Value<>(Type.LIST_OF_VARIANT, items);
    }
}
