package com.torneno.security.external;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The system-wide value of one attribute, stored encrypted.
 */
@Entity
@Table(name = "sec_system_secured_value")
public class SystemSecuredValue extends SecuredValue {
  private static final long serialVersionUID = 1L;

  public SystemSecuredValue() {
  }
}
