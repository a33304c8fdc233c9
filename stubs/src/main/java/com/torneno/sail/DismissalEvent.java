// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.sail;

import com.torneno.core.expr.SaveRequestEvent;

/** Raised when an evaluated form is dismissed by a save request. */
public class DismissalEvent extends Exception {
    private static final long serialVersionUID = 1L;
    private final transient SaveRequestEvent saveRequestEvent;

    public DismissalEvent(SaveRequestEvent saveRequestEvent) {
        super("Form dismissed by " + saveRequestEvent.getAction());
        this.saveRequestEvent = saveRequestEvent;
    }

    public SaveRequestEvent getSaveRequestEvent() {
        return saveRequestEvent;
    }
}
