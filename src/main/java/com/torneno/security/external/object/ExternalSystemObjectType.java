/*
 * Registers external systems as an admin console object type. The constructor passes the base
 * class the external-system type id, the external system service as its data source, the reference
 * implementation class, and the type, user and service-context services.
 */
package com.torneno.security.external.object;

import com.torneno.core.expr.portable.Type;
import com.torneno.security.external.ExternalSystemRefImpl;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.adminconsole.AdminConsoleObjectTypeBase;
import com.torneno.suiteapi.type.TypeService;

public class ExternalSystemObjectType extends AdminConsoleObjectTypeBase {
  public ExternalSystemObjectType(
      ExternalSystemService externalSystemService,
      TypeService typeService,
      UserService userService,
      ServiceContextProvider serviceContextProvider) {
    super(Type.EXTERNAL_SYSTEM_ID, externalSystemService, ExternalSystemRefImpl.class, typeService, userService, serviceContextProvider);
  }
}
