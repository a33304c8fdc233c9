// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.process.common.presentation;

import com.metaparadigm.jsonrpc.JSONRPCBridge;
import com.torneno.services.ServiceContext;

/** Sets up how a session's JSON-RPC bridge turns Java objects into JSON. */
public final class JSONSerializerUtil {
    private JSONSerializerUtil() {
    }

    /** Registers the standard serializers (beans, lists, maps, dates, numbers...) on the bridge. */
    public static void registerSerializers(JSONRPCBridge bridge, ServiceContext serviceContext) {
        try {
            bridge.getSerializer().registerDefaultSerializers();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot register JSON serializers", e);
        }
    }
}
