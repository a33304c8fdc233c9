// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.reaction.ReactionFunction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's registry of functions (by id) and reactions (by key). Spring beans fill it (see
 * {@link SpringFunctionRepositoryLoader}); the engine's own internal functions are listed, name to
 * class, in the classpath resources {@value #BUILT_IN_RESOURCE} and created on first look-up.
 */
public final class FunctionRepository {
    public static final String BUILT_IN_RESOURCE = "META-INF/engine-functions.properties";

    private static final Map<Id, Function> FUNCTIONS = new ConcurrentHashMap<>();
    private static final Map<String, ReactionFunction> REACTIONS = new ConcurrentHashMap<>();
    private static volatile Properties builtIns;

    private FunctionRepository() {
    }

    public static void register(Id id, Function function) {
        FUNCTIONS.put(id, function);
    }

    public static void registerReaction(ReactionFunction reaction) {
        REACTIONS.put(reaction.getKey().toLowerCase(Locale.ROOT), reaction);
    }

    /** A system function by name; null when no function has that name. */
    public static Function getFunction(String name) {
        return getFunction(new Id(Domain.SYS, name));
    }

    public static Function getFunction(Id id) {
        Function fn = FUNCTIONS.get(id);
        if (fn == null && id.getDomain() == Domain.SYS) {
            fn = createBuiltIn(id);
        }
        return fn;
    }

    /** A reaction by key; null when none has that key. */
    public static ReactionFunction getReaction(String key) {
        return REACTIONS.get(key.toLowerCase(Locale.ROOT));
    }

    public static Set<String> getFunctionNames() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Id id : FUNCTIONS.keySet()) {
            names.add(id.toString());
        }
        for (String name : builtIns().stringPropertyNames()) {
            names.add(new Id(Domain.SYS, name).toString());
        }
        return names;
    }

    public static Set<String> getReactionKeys() {
        return Collections.unmodifiableSet(new TreeSet<>(REACTIONS.keySet()));
    }

    private static synchronized Function createBuiltIn(Id id) {
        Function fn = FUNCTIONS.get(id);
        if (fn != null) {
            return fn;
        }
        String className = null;
        for (String name : builtIns().stringPropertyNames()) {
            if (name.equalsIgnoreCase(id.getName())) {
                className = builtIns().getProperty(name).trim();
            }
        }
        if (className == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            fn = (Function) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create function " + id + " from " + className, e);
        }
        FUNCTIONS.put(id, fn);
        return fn;
    }

    private static Properties builtIns() {
        Properties p = builtIns;
        if (p == null) {
            p = new Properties();
            try {
                ClassLoader cl = FunctionRepository.class.getClassLoader();
                Enumeration<URL> urls = cl.getResources(BUILT_IN_RESOURCE);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + BUILT_IN_RESOURCE, e);
            }
            builtIns = p;
        }
        return p;
    }
}
