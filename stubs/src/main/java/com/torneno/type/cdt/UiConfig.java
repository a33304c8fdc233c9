// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UiConfig data type, a view over its typed value (a map of fields): changes made through it,
 * such as adding a link, are changes to that typed value.
 */
public class UiConfig {
    public static final String LINKS_FIELD = "links";

    private final TypedValue typedValue;

    public UiConfig(TypedValue typedValue, TypeService typeService) {
        this.typedValue = typedValue;
        if (!(typedValue.getValue() instanceof Map)) {
            typedValue.setValue(new LinkedHashMap<TypedValue, TypedValue>());
        }
    }

    public TypedValue getTypedValue() {
        return typedValue;
    }

    @SuppressWarnings("unchecked")
    public List<Link> getLinks() {
        Map<TypedValue, TypedValue> fields = (Map<TypedValue, TypedValue>) typedValue.getValue();
        TypedValue links = fields.computeIfAbsent(TypedValues.tvString(LINKS_FIELD), k -> new TypedValue(null, new ArrayList<Link>()));
        return (List<Link>) links.getValue();
    }

}
