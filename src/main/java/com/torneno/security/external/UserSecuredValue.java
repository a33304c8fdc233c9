/*
 * Adds the owning user to the shared value columns, so each row ties one attribute's value to one
 * user.
 */
package com.torneno.security.external;

import com.torneno.security.user.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One user's value of one attribute, stored encrypted with the user's key.
 */
@Entity
@Table(name = "sec_user_secured_value")
public class UserSecuredValue extends SecuredValue {
  private static final long serialVersionUID = 1L;

  /**
   * Required, but loaded lazily, only when first read.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "user_id", nullable = false)
  private User user;

  public UserSecuredValue() {
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }
}
