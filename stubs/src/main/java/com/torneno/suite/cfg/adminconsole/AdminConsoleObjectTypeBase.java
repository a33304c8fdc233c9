// Stand-in for the admin console's object type base (a host, not rebuilt).
package com.torneno.suite.cfg.adminconsole;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.refs.Ref;

/**
 * One kind of object the admin console lists: the type of its ids, the service that holds the
 * objects and the class of the references to them.
 */
public abstract class AdminConsoleObjectTypeBase {

  protected final Type<?> idType;
  protected final AppianObjectEntityService service;
  protected final Class<? extends Ref> refClass;
  protected final TypeService typeService;
  protected final UserService userService;
  protected final ServiceContextProvider serviceContextProvider;

  protected AdminConsoleObjectTypeBase(Type<?> idType, AppianObjectEntityService service, Class<? extends Ref> refClass,
      TypeService typeService, UserService userService, ServiceContextProvider serviceContextProvider) {
    this.idType = idType;
    this.service = service;
    this.refClass = refClass;
    this.typeService = typeService;
    this.userService = userService;
    this.serviceContextProvider = serviceContextProvider;
  }
}
