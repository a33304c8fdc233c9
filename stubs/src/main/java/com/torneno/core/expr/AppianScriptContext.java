// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.services.ServiceContext;

import java.util.Locale;

/** The evaluation context: the caller's service context, locale and bindings. */
public class AppianScriptContext {
    private final ServiceContext serviceContext;
    private final Locale locale;
    private final AppianBindings bindings;

    public AppianScriptContext(ServiceContext serviceContext, Locale locale, AppianBindings bindings) {
        this.serviceContext = serviceContext;
        this.locale = locale;
        this.bindings = bindings;
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    public Locale getLocale() {
        return locale;
    }

    public AppianBindings getBindings() {
        return bindings;
    }
}
