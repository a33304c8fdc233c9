package com.torneno.security.authz;

/**
 * Told of every call that passes through an authorization interceptor, before it is authorized.
 */
public interface AuthzEventListener {
  void onActionInvocation(String actionTargetName, String actionName);
}
