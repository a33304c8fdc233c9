// Stand-in for the platform's expression engine (a host, not rebuilt): the plain part of SAIL, with
// no components rendered.
package com.torneno.sail;

import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.UiConfig;
import com.torneno.type.util.TypedValues;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a form source into its UiConfig: the values of the ui! bindings that its expression
 * names, by name. A re-evaluation takes those bindings from the previous UiConfig, as the user
 * changed them; when the user's submit value is save or clear, the form is dismissed over them.
 */
public class UiServiceImpl implements UiService {
    private static final Domain UI = Domain.getDomain("ui");
    private static final Pattern UI_BINDING = Pattern.compile("\\bui!(\\w+)");
    private static final Id SUBMIT_VALUE = new Id(UI, "submitValue");
    private static final List<String> DISMISSING_SUBMIT_VALUES = Arrays.asList("save", "clear");

    @Override
    public TypedValue reevaluateUi(UiSource uiSource, UiConfig previousUiConfig) throws DismissalEvent {
        AppianBindings bindings = uiSource.getInitialBindings0();
        Map<?, ?> previous = previousUiConfig == null ? Collections.emptyMap() : (Map<?, ?>) previousUiConfig.getTypedValue().getValue();
        Map<TypedValue, TypedValue> fields = new LinkedHashMap<>();
        Matcher binding = UI_BINDING.matcher(uiSource.getDesignerUiExpression());
        while (binding.find()) {
            Id id = new Id(UI, binding.group(1));
            TypedValue name = TypedValues.tvString(binding.group(1));
            if (previous.containsKey(name)) {
                bindings.put(id, API.typedValueToValue((TypedValue) previous.get(name)));
            }
            fields.put(name, API.valueToTypedValue((Value<?>) bindings.get(id)));
        }
        Value<?> submitValue = (Value<?>) bindings.get(SUBMIT_VALUE);
        if (submitValue != null && DISMISSING_SUBMIT_VALUES.contains(submitValue.toString())) {
            throw new DismissalEvent(new SaveRequestEvent(uiSource.getDismissalAction(), new AppianScriptContext(null, null, bindings)));
        }
        return TypedValues.tvDictionary(fields);
    }
}
