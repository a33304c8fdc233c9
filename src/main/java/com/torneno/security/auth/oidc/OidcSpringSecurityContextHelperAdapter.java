/*
 * Returns the name from the current Spring security context, through the
 * OidcSpringSecurityContextHelper interface.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.SpringSecurityContextHelper;

public class OidcSpringSecurityContextHelperAdapter implements OidcSpringSecurityContextHelper {

  public String getCurrentUsername() {
    return SpringSecurityContextHelper.getCurrentSecurityContext().getName();
  }

}
