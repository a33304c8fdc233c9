// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An engine type. Values of a type carry one Java representation: booleans are Integer 1/0, lists
 * are arrays of their element's representation, a list of variant is a Variant[].
 */
public final class Type<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Long, Type<?>> BY_ID = new LinkedHashMap<>();

    public static final Integer BOOLEAN_TRUE = 1;
    public static final Integer BOOLEAN_FALSE = 0;

    public static final Type<Object> NULL = new Type<>(0L, "Null", Object.class, null);
    public static final Type<Integer> INTEGER = new Type<>(1L, "Integer", Integer.class, null);
    public static final Type<Double> DOUBLE = new Type<>(2L, "Decimal", Double.class, null);
    public static final Type<String> STRING = new Type<>(3L, "Text", String.class, null);
    public static final Type<Integer> BOOLEAN = new Type<>(4L, "Boolean", Integer.class, null);
    public static final Type<Timestamp> TIMESTAMP = new Type<>(5L, "DateTime", Timestamp.class, null);
    public static final Type<Variant> VARIANT = new Type<>(6L, "Any Type", Variant.class, null);
    public static final Type<Dictionary> DICTIONARY = new Type<>(7L, "Dictionary", Dictionary.class, null);
    public static final Type<Record> RECORD = new Type<>(8L, "Record", Record.class, null);
    public static final Type<Long> EXTERNAL_SYSTEM_ID = new Type<>(9L, "External System", Long.class, null);
    public static final Type<String> ENCRYPTED_TEXT = new Type<>(10L, "Encrypted Text", String.class, null);
    /** A content-store document, by its id. */
    public static final Type<Long> DOCUMENT = new Type<>(11L, "Document", Long.class, null);
    public static final Type<Integer[]> LIST_OF_INTEGER = new Type<>(101L, "List of Integer", Integer[].class, INTEGER);
    public static final Type<Double[]> LIST_OF_DOUBLE = new Type<>(102L, "List of Decimal", Double[].class, DOUBLE);
    public static final Type<String[]> LIST_OF_STRING = new Type<>(103L, "List of Text", String[].class, STRING);
    public static final Type<Integer[]> LIST_OF_BOOLEAN = new Type<>(104L, "List of Boolean", Integer[].class, BOOLEAN);
    public static final Type<Variant[]> LIST_OF_VARIANT = new Type<>(106L, "List of Variant", Variant[].class, VARIANT);

    private final Long id;
    private final String name;
    private final Class<?> javaClass;
    private final Type<?> elementType;

    private Type(Long id, String name, Class<?> javaClass, Type<?> elementType) {
        this.id = id;
        this.name = name;
        this.javaClass = javaClass;
        this.elementType = elementType;
        BY_ID.put(id, this);
    }

    public Long getTypeId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isListType() {
        return elementType != null;
    }

    public Type<?> getElementType() {
        return elementType;
    }

    public static Type<?> getType(Long id) {
        Type<?> type = BY_ID.get(id);
        if (type == null) {
            throw new IllegalArgumentException("Unknown type id: " + id);
        }
        return type;
    }

    /** The type with the given name (e.g. "Document"); null when none has it. */
    public static Type<?> getTypeByName(String name) {
        for (Type<?> type : BY_ID.values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    /** The type whose values hold the given Java object best. */
    public static Type<?> typeOf(Object o) {
        if (o == null) {
            return NULL;
        } else if (o instanceof Value) {
            return ((Value<?>) o).getType();
        } else if (o instanceof Variant) {
            return ((Variant) o).getType();
        } else if (o instanceof String || o instanceof Character) {
            return STRING;
        } else if (o instanceof Boolean) {
            return BOOLEAN;
        } else if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return INTEGER;
        } else if (o instanceof Number) {
            return DOUBLE;
        } else if (o instanceof Date) {
            return TIMESTAMP;
        } else if (o instanceof Dictionary || o instanceof Map) {
            return DICTIONARY;
        } else if (o instanceof Record) {
            return RECORD;
        } else if (o instanceof String[]) {
            return LIST_OF_STRING;
        } else if (o instanceof Collection || o.getClass().isArray()) {
            return LIST_OF_VARIANT;
        }
        return STRING;
    }

    /** Wraps any Java object in a value of its best type. */
    public static Value<?> toValue(Object o) {
        if (o instanceof Value) {
            return (Value<?>) o;
        }
        if (o instanceof Variant) {
            return ((Variant) o).toValue();
        }
        return typeOf(o).valueOf(o);
    }

    public static Value getBooleanValue(boolean b) {
        return new Value<>(BOOLEAN, b ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    }

    /** Converts the given object to this type's representation. */
    @SuppressWarnings("unchecked")
    public Value<T> valueOf(Object raw) {
        if (raw instanceof Value) {
            raw = ((Value<?>) raw).getValue();
        } else if (raw instanceof Variant) {
            raw = ((Variant) raw).getValue();
        }
        return new Value<>(this, (T) convert(raw));
    }

    Object convert(Object raw) {
        if (raw == null || this == NULL) {
            return null;
        }
        if (elementType != null) {
            List<Object> items = new ArrayList<>();
            if (raw instanceof Collection) {
                items.addAll((Collection<?>) raw);
            } else if (raw.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(raw); i++) {
                    items.add(Array.get(raw, i));
                }
            } else {
                items.add(raw);
            }
            Object array = Array.newInstance(javaClass.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof Value) {
                    item = ((Value<?>) item).getValue();
                } else if (item instanceof Variant && elementType != VARIANT) {
                    item = ((Variant) item).getValue();
                }
                Array.set(array, i, elementType.convert(item));
            }
            return array;
        }
        if (this == VARIANT) {
            return raw instanceof Variant ? raw : new Variant(toValue(raw));
        }
        if (this == STRING || this == ENCRYPTED_TEXT) {
            return raw.toString();
        }
        if (this == BOOLEAN) {
            if (raw instanceof Boolean) {
                return (Boolean) raw ? BOOLEAN_TRUE : BOOLEAN_FALSE;
            }
            if (raw instanceof Number) {
                return ((Number) raw).intValue() != 0 ? BOOLEAN_TRUE : BOOLEAN_FALSE;
            }
            String s = raw.toString().trim();
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                return BOOLEAN_TRUE;
            }
            if ("false".equalsIgnoreCase(s) || "0".equals(s) || s.isEmpty()) {
                return BOOLEAN_FALSE;
            }
            throw new IllegalArgumentException("Not a boolean: " + s);
        }
        if (this == INTEGER) {
            if (raw instanceof Boolean) {
                return (Boolean) raw ? 1 : 0;
            }
            return raw instanceof Number ? ((Number) raw).intValue() : new BigDecimal(raw.toString().trim()).intValueExact();
        }
        if (this == DOUBLE) {
            return raw instanceof Number ? ((Number) raw).doubleValue() : Double.valueOf(raw.toString().trim());
        }
        if (this == EXTERNAL_SYSTEM_ID || this == DOCUMENT) {
            return raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(raw.toString().trim());
        }
        if (this == TIMESTAMP) {
            if (raw instanceof Date) {
                return new Timestamp(((Date) raw).getTime());
            }
            return raw instanceof Number ? new Timestamp(((Number) raw).longValue()) : Timestamp.valueOf(raw.toString().trim());
        }
        if (this == DICTIONARY) {
            if (raw instanceof Dictionary) {
                return raw;
            }
            if (raw instanceof Record) {
                return ((Record) raw).toDictionary();
            }
            if (raw instanceof Map) {
                Dictionary d = new Dictionary();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                    d.put(String.valueOf(e.getKey() instanceof Value ? ((Value<?>) e.getKey()).getValue() : e.getKey()),
                          toValue(e.getValue()));
                }
                return d;
            }
        }
        if (javaClass.isInstance(raw)) {
            return raw;
        }
        throw new ClassCastException("Cannot convert " + raw.getClass().getName() + " to " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
