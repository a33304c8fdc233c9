// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.suiteapi.expression;

/** A deferred write the engine runs when a form's save is committed. */
public interface Writer {
    void execute();
}
