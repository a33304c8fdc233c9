// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.process.common.presentation;

/** An object the browser may call through the session's JSON-RPC bridge. */
public interface JSONCallableObject {
}
