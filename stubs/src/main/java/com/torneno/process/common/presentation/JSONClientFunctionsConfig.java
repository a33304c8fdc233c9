// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.process.common.presentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The JSON-RPC objects every session gets, read from the classpath resources
 * {@value #RESOURCE} (name=class, each class a JSONCallableObject with a constructor taking the
 * HttpSession).
 */
public class JSONClientFunctionsConfig {
    public static final String RESOURCE = "META-INF/json-client-functions.properties";

    private final List<JSONFunction> functions;

    public JSONClientFunctionsConfig() {
        List<JSONFunction> list = new ArrayList<>();
        Properties p = new Properties();
        ClassLoader cl = JSONClientFunctionsConfig.class.getClassLoader();
        try {
            Enumeration<URL> urls = cl.getResources(RESOURCE);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
            }
            for (String name : new TreeSet<>(p.stringPropertyNames())) {
                list.add(new JSONFunction(name, Class.forName(p.getProperty(name).trim(), false, cl).asSubclass(JSONCallableObject.class)));
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
        this.functions = Collections.unmodifiableList(list);
    }

    public List<JSONFunction> getFunctions() {
        return functions;
    }
}
