// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.reaction;

/** A reaction meant for internal test tooling; the repository registers it like any other. */
public abstract class InternalTestingReactionFunction implements ReactionFunction {
}
