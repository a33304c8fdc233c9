/*
 * Records that one user follows another, keyed by an embedded Id of both user ids. The two User
 * associations map the same columns read-only, so only the Id decides what is written, and the
 * constructor fills both from the same users so they agree. selectFollower and selectFollowing
 * turn a row into its follower or its followed user.
 */
package com.torneno.security.user;

import com.torneno.type.refs.UserRef;
import com.google.common.base.Function;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * "follower follows user": one row per pair, keyed by both user ids.
 */
@Entity
@Table(name = "sec_follower")
public class FollowerCfg implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Built from both users' ids: a user not yet saved gives a null id, which the non-null key
   * columns reject.
   */
  @EmbeddedId
  private Id id;

  /** The followed user. */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "user_id", insertable = false, updatable = false)
  private User user;

  /** The user who follows. */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "follower_id", insertable = false, updatable = false)
  private User follower;

  /**
   * For the persistence provider; leaves every field null.
   */
  public FollowerCfg() {
  }

  public FollowerCfg(User followed, User follower) {
    this.id = new Id(followed, follower);
    this.user = followed;
    this.follower = follower;
  }

  public Id getId() {
    return id;
  }

  public User getUser() {
    return user;
  }

  public User getFollower() {
    return follower;
  }

  public static final Function<FollowerCfg, UserRef> selectFollower = new Function<FollowerCfg, UserRef>() {
    @Override
    public UserRef apply(FollowerCfg input) {
      return input.getFollower();
    }
  };

  public static final Function<FollowerCfg, UserRef> selectFollowing = new Function<FollowerCfg, UserRef>() {
    @Override
    public UserRef apply(FollowerCfg input) {
      return input.getUser();
    }
  };

  @Embeddable
  public static class Id implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    @Column(name = "follower_id", nullable = false)
    private Long followerId;

    public Id() {
    }

    /**
     * A null user throws NullPointerException here.
     */
    public Id(User followed, User follower) {
      this.userId = followed.getId();
      this.followerId = follower.getId();
    }

    public Long getUserId() {
      return userId;
    }

    public Long getFollowerId() {
      return followerId;
    }

    @Override
    public boolean equals(Object o) {
      // Equal when both user ids match, null matching null; hashCode combines the same two fields,
      // so equal keys hash alike.
      if (!(o instanceof Id)) {
        return false;
      }
      Id other = (Id) o;
      return Objects.equals(userId, other.userId) && Objects.equals(followerId, other.followerId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(userId, followerId);
    }
  }
}
