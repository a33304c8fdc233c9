// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A value of a named composite type: fields in a fixed order, each held as a variant. */
public class Record implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String typeName;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Variant> fieldValues = new ArrayList<>();

    public Record(String typeName, Map<String, ?> fields) {
        this.typeName = typeName;
        for (Map.Entry<String, ?> e : fields.entrySet()) {
            fieldNames.add(e.getKey());
            fieldValues.add(new Variant(Type.toValue(e.getValue())));
        }
    }

    public String getTypeName() {
        return typeName;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    /** The index of the field, or -1 when the type has no such field. */
    public int getIndex(String fieldName) {
        return fieldNames.indexOf(fieldName);
    }

    public Object getAtIndex(int index) {
        return fieldValues.get(index);
    }

    public Value getValue(String fieldName) {
        int i = getIndex(fieldName);
        if (i < 0) {
            throw new IllegalArgumentException("Type " + typeName + " has no field " + fieldName);
        }
        return fieldValues.get(i).toValue();
    }

    public Dictionary toDictionary() {
        Dictionary d = new Dictionary();
        for (int i = 0; i < fieldNames.size(); i++) {
            d.put(fieldNames.get(i), fieldValues.get(i).toValue());
        }
        return d;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Record && typeName.equals(((Record) o).typeName)
            && fieldNames.equals(((Record) o).fieldNames) && fieldValues.equals(((Record) o).fieldValues);
    }

    @Override
    public int hashCode() {
        return typeName.hashCode() * 31 + fieldValues.hashCode();
    }

    @Override
    public String toString() {
        return typeName + toDictionary();
    }
}
