package com.torneno.example;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.core.expr.ExpressionEngineSpringConfig;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.expr.tree.FunctionRepository;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.external.ExternalSystemFacade;
import com.torneno.security.external.ExternalSystemFacadeImpl;
import com.torneno.security.external.ExternalSystemUiService;
import com.torneno.security.external.ExternalSystemUiSource;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.expression.Writer;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.UiConfig;
import com.torneno.type.util.TypedValues;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Does the host engine's part for one call: starts the program's Spring context (no web server),
 * looks a function (by name), a reaction (by key) or a writer (by class name) up, calls it with the
 * command-line values and prints the result.
 *
 * <pre>
 * java -cp ... com.torneno.example.CallFunction NAME [ARG...]
 *   NAME  a function name (e.g. oidcSamlFriendlyNameUniquenessValidator), a reaction key,
 *         writer:fully.qualified.WriterClass, or form:KEY, the user's credentials form of the external
 *         system KEY: shown, or with the arguments save {"fieldKey": "value", ...} or clear, filled and sent
 *   ARG   JSON for numbers, booleans, null, "quoted text", [lists] and {dictionaries} (one with an
 *         "@type" entry is a record of that type, e.g. {"@type": "LdapSetting", "value": true}, or, when
 *         the type is the engine's, e.g. {"@type": "Document", "value": 5}, a value of that type);
 *         any other argument is text; a {dictionary} given to a writer's object parameter fills its fields;
 *         for a writer's parameter whose type has several beans, the argument names the bean
 * -Dexample.config=CLASS  the configuration to start (default com.torneno.start.RootSpringConfig)
 * -Dexample.user=NAME     the user the call (or the writer) acts for (default the first administrator)
 * -Dexample.password=PW   signs that user in with the password first (per-user credentials need it)
 * </pre>
 */
public final class CallFunction {
    public static final String DEFAULT_CONFIG = "com.torneno.start.RootSpringConfig";
    private static final String RECORD_TYPE_KEY = "@type";
    private static final Pattern JSON_START = Pattern.compile("^\\s*([\\[{\"]|-?\\d|true$|false$|null$).*", Pattern.DOTALL);

    private CallFunction() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: CallFunction NAME|writer:CLASS [ARG...]");
            System.exit(2);
        }
        // the audit CSVs go under the property security.home (log4j.properties): the settings' home
        System.setProperty(ConfigurationLoader.HOME_PROPERTY, ConfigurationLoader.getHomeDirectory().getPath());
        Class<?> config = Class.forName(System.getProperty("example.config", DEFAULT_CONFIG));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(config, ExpressionEngineSpringConfig.class);
            ApplicationContextHolder.setContext(context);
            context.refresh();
            if (System.getProperty("example.password") != null) {
                SecurityContextHolder.getContext().setAuthentication(context.getBean(AuthenticationManager.class).authenticate(
                    new UsernamePasswordAuthenticationToken(System.getProperty("example.user", SecurityConstants.ADMIN_USERNAME), System.getProperty("example.password"))));
            }
            Object result = call(context, args[0], Arrays.copyOfRange(args, 1, args.length));
            System.out.println(describe(result));
        }
    }

    /** Calls what the name stands for with the given command-line arguments; returns its result. */
    public static Object call(ApplicationContext context, String name, String... args) throws Exception {
        if (name.startsWith("writer:")) {
            Writer writer = createWriter(context, name.substring("writer:".length()), args);
            // The host runs a writer as the signed-in user.
            SpringSecurityContextHelper.runAs(System.getProperty("example.user", SecurityConstants.ADMIN_USERNAME), writer::execute);
            return "executed " + writer.getClass().getSimpleName();
        }
        if (name.startsWith("form:")) {
            return asUser(context, () -> form(context, name.substring("form:".length()), args));
        }
        Value[] values = new Value[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = parse(args[i]);
        }
        Function fn = FunctionRepository.getFunction(name);
        if (fn != null) {
            ServiceContext sc = ServiceContextFactory.getServiceContext(
                System.getProperty("example.user", ServiceContextFactory.getAdministratorServiceContext().getName()));
            Locale locale = sc.getLocale() != null ? sc.getLocale() : Locale.getDefault();
            return asUser(context, () -> fn.eval(new EvalPath(name), values, new AppianScriptContext(sc, locale, new AppianBindings())));
        }
        ReactionFunction reaction = FunctionRepository.getReaction(name);
        if (reaction != null) {
            return asUser(context, () -> reaction.activate(values));
        }
        throw new IllegalArgumentException("No function or reaction named " + name + ". Functions: "
            + FunctionRepository.getFunctionNames() + ", reactions: " + FunctionRepository.getReactionKeys());
    }

    /**
     * The host runs a function or reaction as the signed-in user: the example's user when nobody is
     * signed in and the context holds the program's users.
     */
    private static <T> T asUser(ApplicationContext context, Callable<T> call) throws Exception {
        if (SpringSecurityContextHelper.hasAuthToken() || context.getBeanNamesForType(AppianUserDetailsService.class).length == 0) {
            return call.call();
        }
        return SpringSecurityContextHelper.runAsUserWithException(System.getProperty("example.user", SecurityConstants.ADMIN_USERNAME), call);
    }

    /**
     * The host's part of a user's credentials form: opens the form of the external system; with a button
     * (save or clear) and the changed values by field key, the user fills it in and presses that button.
     * Returns the form as the user then sees it, a masked value masked.
     */
    @SuppressWarnings("unchecked")
    private static String form(ApplicationContext context, String systemKey, String[] args) throws Exception {
        ExternalSystemService systems = context.getBean(ExternalSystemService.class);
        ExternalSystemFacade system = new ExternalSystemFacadeImpl(systems, systems.getByKey(systemKey));
        ExternalSystemUiService ui = context.getBean(ExternalSystemUiService.class);
        TypedValue form = ui.evaluate(Locale.getDefault(), system);
        if (args.length > 0) {
            List<String> keys = Arrays.asList(formValue(form, ExternalSystemUiSource.FIELD_KEYS_PARAM, String[].class));
            String[] values = formValue(form, ExternalSystemUiSource.FIELD_VALUES_PARAM, String[].class);
            Integer[] modified = formValue(form, ExternalSystemUiSource.FIELD_MODIFIED_PARAM, Integer[].class);
            Dictionary changes = Type.DICTIONARY.valueOf(parse(args.length > 1 ? args[1] : "{}")).getValue();
            for (String key : changes.getKeys()) {
                values[keys.indexOf(key)] = changes.getValue(key).toString();
                modified[keys.indexOf(key)] = Type.BOOLEAN_TRUE;
            }
            ((Map<TypedValue, TypedValue>) form.getValue()).put(
                TypedValues.tvString(ExternalSystemUiSource.SUBMIT_VALUE_PARAM.getName()), TypedValues.tvString(args[0]));
            form = ui.reevaluate(Locale.getDefault(), system, form);
        }
        StringBuilder shown = new StringBuilder(formValue(form, ExternalSystemUiSource.SYSTEM_NAME_PARAM, String.class));
        String[] names = formValue(form, ExternalSystemUiSource.FIELD_NAMES_PARAM, String[].class);
        String[] values = formValue(form, ExternalSystemUiSource.FIELD_VALUES_PARAM, String[].class);
        Integer[] masks = formValue(form, ExternalSystemUiSource.FIELD_MASKS_PARAM, Integer[].class);
        for (int i = 0; i < names.length; i++) {
            shown.append('\n').append(names[i]).append(": ").append(Type.BOOLEAN_TRUE.equals(masks[i]) ? values[i].replaceAll(".", "*") : values[i]);
        }
        new UiConfig(form, null).getLinks().forEach(link -> shown.append('\n').append(link.getTitle()));
        return shown.toString();
    }

    /** The value of a binding in a form's UiConfig. */
    private static <T> T formValue(TypedValue form, Id binding, Class<T> type) {
        return type.cast(((TypedValue) ((Map<?, ?>) form.getValue()).get(TypedValues.tvString(binding.getName()))).getValue());
    }

    /** A command-line argument as an engine value. */
    public static Value<?> parse(String arg) {
        if (JSON_START.matcher(arg).matches()) {
            JsonElement json;
            try {
                json = JsonParser.parseString(arg);
            } catch (JsonParseException e) {
                // not JSON after all: text
                return Type.STRING.valueOf(arg);
            }
            return fromJson(json);
        }
        return Type.STRING.valueOf(arg);
    }

    private static Value<?> fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return Value.getNull();
        }
        if (e.isJsonArray()) {
            List<Variant> items = new ArrayList<>();
            e.getAsJsonArray().forEach(item -> items.add(new Variant(fromJson(item))));
            return Type.LIST_OF_VARIANT.valueOf(items);
        }
        if (e.isJsonObject()) {
            Map<String, Object> fields = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(f -> fields.put(f.getKey(), fromJson(f.getValue())));
            Object recordType = fields.remove(RECORD_TYPE_KEY);
            Type<?> engineType = recordType == null ? null : Type.getTypeByName(recordType.toString());
            if (engineType != null && fields.size() == 1 && fields.containsKey("value")) {
                return engineType.valueOf(((Value<?>) fields.get("value")).getValue());
            }
            if (recordType != null) {
                return Type.RECORD.valueOf(new Record(recordType.toString(), fields));
            }
            return Type.DICTIONARY.valueOf(fields);
        }
        if (e.getAsJsonPrimitive().isBoolean()) {
            return Type.BOOLEAN.valueOf(e.getAsBoolean());
        }
        if (e.getAsJsonPrimitive().isNumber()) {
            String n = e.getAsString();
            return n.matches("-?\\d+") && e.getAsBigInteger().bitLength() < Integer.SIZE ? Type.INTEGER.valueOf(Integer.valueOf(n)) : Type.DOUBLE.valueOf(Double.valueOf(n));
        }
        return Type.STRING.valueOf(e.getAsString());
    }

    /**
     * Creates a writer: each constructor parameter is the context's only bean of that type, else the
     * bean named by the next command-line argument, else that argument converted to the parameter's type.
     */
    static Writer createWriter(ApplicationContext context, String className, String[] args) throws Exception {
        Class<? extends Writer> cls = Class.forName(className).asSubclass(Writer.class);
        Constructor<?>[] ctors = cls.getConstructors();
        Arrays.sort(ctors, Comparator.comparingInt(Constructor::getParameterCount));
        IllegalArgumentException failure = null;
        for (Constructor<?> ctor : ctors) {
            try {
                Object[] params = new Object[ctor.getParameterCount()];
                int next = 0;
                for (int i = 0; i < params.length; i++) {
                    Class<?> type = ctor.getParameterTypes()[i];
                    String[] beans = context.getBeanNamesForType(type);
                    if (beans.length == 1 && !isPlainValueType(type)) {
                        params[i] = context.getBean(beans[0]);
                    } else if (beans.length > 1 && next < args.length && Arrays.asList(beans).contains(args[next])) {
                        params[i] = context.getBean(args[next++]);
                    } else if (next < args.length) {
                        params[i] = convert(args[next++], type, ctor.getGenericParameterTypes()[i]);
                    } else {
                        throw new IllegalArgumentException("Too few arguments for " + ctor);
                    }
                }
                if (next != args.length) {
                    throw new IllegalArgumentException("Too many arguments for " + ctor);
                }
                return (Writer) ctor.newInstance(params);
            } catch (IllegalArgumentException e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new IllegalArgumentException(className + " has no public constructor");
    }

    private static boolean isPlainValueType(Class<?> type) {
        return type == String.class || type == Long.class || type == Integer.class || type == Boolean.class
            || type.isArray() || List.class.isAssignableFrom(type) || type == TypedValue.class;
    }

    private static Object convert(String arg, Class<?> type, java.lang.reflect.Type generic) {
        Value<?> v = parse(arg);
        if (type == TypedValue.class) {
            return API.valueToTypedValue(v);
        }
        if (type == String.class) {
            return v.isNull() ? null : v.toString();
        }
        if (type == Long.class || type == long.class) {
            return Type.EXTERNAL_SYSTEM_ID.valueOf(v).getValue();
        }
        if (type == Integer.class || type == int.class) {
            return Type.INTEGER.valueOf(v).getValue();
        }
        if (type == Boolean.class || type == boolean.class) {
            return v.booleanValue();
        }
        if (type == Long[].class) {
            Integer[] ints = Type.LIST_OF_INTEGER.valueOf(v).getValue();
            return ints == null ? null : Arrays.stream(ints).map(Integer::longValue).toArray(Long[]::new);
        }
        if (type == String[].class) {
            return Type.LIST_OF_STRING.valueOf(v).getValue();
        }
        if (List.class.isAssignableFrom(type) && generic instanceof ParameterizedType
            && ((ParameterizedType) generic).getActualTypeArguments()[0] == String.class) {
            String[] strings = Type.LIST_OF_STRING.valueOf(v).getValue();
            return strings == null ? null : new ArrayList<>(Arrays.asList(strings));
        }
        if (arg.trim().startsWith("{")) {
            // a {dictionary} fills an object's fields by name (e.g. an entity for a writer)
            return new Gson().fromJson(arg, generic);
        }
        throw new IllegalArgumentException("Cannot give a command-line value to a parameter of type " + type.getName());
    }

    static String describe(Object result) {
        if (result instanceof Value) {
            Value<?> v = (Value<?>) result;
            return v.getType().getName() + ": " + v;
        }
        return String.valueOf(result);
    }
}
