// Stand-in for the process engine's return-mapping callbacks (a host, not rebuilt).
package com.torneno.kougar.mapper.returns;

/** Told, synchronously, of each role map update result that the engine returns. */
public interface RoleMapUpdatesListener {

  void onRoleMapUpdate(Object result, ReturnConversionMap returnConversionMap);
}
