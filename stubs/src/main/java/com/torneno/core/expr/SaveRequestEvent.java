// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr;

/** A form's request to save, raised when a button with a save action is pressed. */
public class SaveRequestEvent {
    public enum Action {
        SUBMIT
    }

    private final Action action;
    private final AppianScriptContext globalContext;

    public SaveRequestEvent(Action action, AppianScriptContext globalContext) {
        this.action = action;
        this.globalContext = globalContext;
    }

    public Action getAction() {
        return action;
    }

    public AppianScriptContext getGlobalContext() {
        return globalContext;
    }
}
