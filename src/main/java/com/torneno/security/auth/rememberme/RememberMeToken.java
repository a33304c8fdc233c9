/*
 * Maps one row of sec_remember_me_token through JPA. The series is the primary key, the token
 * value can be replaced, and the owning User is a required lazy many-to-one link. A token built in
 * code carries only a username until setUser links the entity, and getUsername reads the linked
 * user first and falls back to that name.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.security.user.User;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A persistent remember-me token, keyed by its series, belonging to a user.
 */
@Entity
@Table(name = "sec_remember_me_token")
public class RememberMeToken implements IRememberMeToken, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The series is the id and has no setter, so a token keeps its series; only token, updatedTs and
   * user can change.
   */
  @Id
  @Column(name = "series", length = 128)
  private String series;

  @Column(name = "token", nullable = false, length = 128)
  private String token;

  /**
   * With lazy fetch, the user row is read only when the association is first used.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "user_id", nullable = false)
  private User user;

  @Column(name = "local_auth", nullable = false)
  private boolean localAuth;

  @Column(name = "created_ts", nullable = false)
  private Timestamp createdTs;

  @Column(name = "updated_ts", nullable = false)
  private Timestamp updatedTs;

  /** The name given at creation, until the user is set. */
  @Transient
  private String username;

  /**
   * No-argument constructor used by JPA to fill the fields from the row; the transient username
   * stays null in that case.
   */
  public RememberMeToken() {
  }

  /**
   * Created and updated are both now.
   */
  public RememberMeToken(String username, String series, String tokenValue, boolean isLocalAuth) {
    this.username = username;
    this.series = series;
    this.token = tokenValue;
    this.localAuth = isLocalAuth;
    // Both timestamps start at the same moment; setUpdatedTs later moves only updatedTs.
    this.createdTs = new Timestamp(System.currentTimeMillis());
    this.updatedTs = createdTs;
  }

  /**
   * The owner's username; loads the user when it is not loaded yet.
   */
  public String getUsername() {
    return user != null ? user.getUsername() : username;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  @Override
  public String getSeries() {
    return series;
  }

  @Override
  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public boolean isLocalAuth() {
    return localAuth;
  }

  @Override
  public Timestamp getCreatedTs() {
    return createdTs;
  }

  @Override
  public Timestamp getUpdatedTs() {
    return updatedTs;
  }

  public void setUpdatedTs(Timestamp updatedTs) {
    this.updatedTs = updatedTs;
  }
}
