// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;
import java.util.Map;

/** Conversions between engine values and typed values. */
public final class API {
    private API() {
    }

    public static TypedValue valueToTypedValue(Value<?> value) {
        if (value == null) {
            return new TypedValue(Type.NULL.getTypeId(), null);
        }
        Value<?> v = value.getRuntimeValue();
        Object raw = v.getValue();
        if (raw instanceof Dictionary) {
            Dictionary d = (Dictionary) raw;
            Map<TypedValue, TypedValue> map = new LinkedHashMap<>();
            for (String key : d.getKeys()) {
                map.put(new TypedValue(Type.STRING.getTypeId(), key), valueToTypedValue(d.getValue(key)));
            }
            return new TypedValue(Type.DICTIONARY.getTypeId(), map);
        }
        if (raw instanceof Record) {
            Record r = (Record) raw;
            Map<TypedValue, TypedValue> map = new LinkedHashMap<>();
            for (String field : r.getFieldNames()) {
                map.put(new TypedValue(Type.STRING.getTypeId(), field), valueToTypedValue(r.getValue(field)));
            }
            return new TypedValue(Type.RECORD.getTypeId(), map);
        }
        if (raw instanceof Variant[]) {
            Variant[] items = (Variant[]) raw;
            TypedValue[] tvs = new TypedValue[items.length];
            for (int i = 0; i < items.length; i++) {
                tvs[i] = valueToTypedValue(items[i] == null ? null : items[i].toValue());
            }
            return new TypedValue(Type.LIST_OF_VARIANT.getTypeId(), tvs);
        }
        return new TypedValue(v.getType().getTypeId(), raw);
    }

    public static Value<?> typedValueToValue(TypedValue tv) {
        if (tv == null || tv.getInstanceType() == null) {
            return Value.getNull();
        }
        Object raw = tv.getValue();
        if (raw instanceof Map) {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                Object key = e.getKey() instanceof TypedValue ? ((TypedValue) e.getKey()).getValue() : e.getKey();
                Object val = e.getValue() instanceof TypedValue ? typedValueToValue((TypedValue) e.getValue()) : e.getValue();
                fields.put(String.valueOf(key), val);
            }
            if (Type.RECORD.getTypeId().equals(tv.getInstanceType())) {
                return Type.RECORD.valueOf(new Record(Type.RECORD.getName(), fields));
            }
            return Type.DICTIONARY.valueOf(fields);
        }
        if (raw instanceof TypedValue[]) {
            TypedValue[] tvs = (TypedValue[]) raw;
            Variant[] items = new Variant[tvs.length];
            for (int i = 0; i < tvs.length; i++) {
                items[i] = new Variant(typedValueToValue(tvs[i]));
            }
            return Type.LIST_OF_VARIANT.valueOf(items);
        }
        return Type.getType(tv.getInstanceType()).valueOf(raw);
    }
}
