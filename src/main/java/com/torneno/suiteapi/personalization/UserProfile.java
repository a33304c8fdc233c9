/*
 * Plain mutable bean for one directory user, with a getter and setter for each field and no
 * checks, so any value, null included, is accepted. A new instance starts active and of the basic
 * user type. toString shows only the username, so the password never appears in its output.
 */
package com.torneno.suiteapi.personalization;

import java.io.Serializable;

/**
 * The profile of a directory user. The password is only set to create a user or change a password;
 * profiles read from the directory carry none.
 */
public class UserProfile implements User, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * User type ids; userTypeId starts at USER_TYPE_BASIC (1L) until a setter changes it.
   */
  public static final Long USER_TYPE_BASIC = 1L;
  public static final Long USER_TYPE_SYS_ADMIN = 2L;

  /**
   * Status values; setStatus takes any int and does not hold it to these two, and a new profile
   * starts at STATUS_ACTIVE (1).
   */
  public static final int STATUS_INACTIVE = 0;
  public static final int STATUS_ACTIVE = 1;

  private Long id;
  private String uuid;
  private String username;
  private String firstName;
  private String lastName;
  private String email;
  private String password;
  private int status = STATUS_ACTIVE;
  private Long userTypeId = USER_TYPE_BASIC;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public Long getUserTypeId() {
    return userTypeId;
  }

  public void setUserTypeId(Long userTypeId) {
    this.userTypeId = userTypeId;
  }

  @Override
  public String toString() {
    return "UserProfile[" + username + "]";
  }
}
