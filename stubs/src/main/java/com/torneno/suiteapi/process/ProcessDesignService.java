// Stand-in for the process engine's design service (a host, not rebuilt).
package com.torneno.suiteapi.process;

import com.torneno.security.authz.SystemRole;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

/**
 * Process application permissions of the context's user: {view, design}. Any user who reaches the
 * engine may view; members of the designers' system group may also design.
 */
public class ProcessDesignService {
  private final ServiceContext sc;

  public ProcessDesignService(ServiceContext sc) {
    this.sc = sc;
  }

  public boolean[] getPermissionsForProcessApplication() {
    boolean designer = ServiceLocator.getGroupService(sc).getCachedCredentials().getMemberGroupUuids()
        .contains(SystemRole.DESIGNER.getGroupUuid());
    return new boolean[] {true, designer};
  }
}
