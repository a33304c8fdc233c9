/*
 * Maps one row of sec_group_landing_page, a start-page URL for a group together with its position
 * in that group's ordered list. The id is a string that Hibernate fills with the uuid2 strategy
 * when the row is saved, so it stays null on objects built with the three-argument constructor
 * until they are persisted. Only getters are exposed, so the other fields keep their constructor
 * values.
 */
package com.torneno.security.user;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * One start-page URL of a group, at position orderIdx (1..n) of the configured list.
 */
@Entity
@Table(name = "sec_group_landing_page")
public class GroupLandingPage implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Sized 36 to hold the canonical UUID text form with its four hyphens.
   */
  @Id
  @GeneratedValue(generator = "glp-uuid")
  @GenericGenerator(name = "glp-uuid", strategy = "uuid2")
  @Column(name = "id", length = 36)
  private String id;

  @Column(name = "group_id", nullable = false)
  private Long groupId;

  /**
   * The database holds URLs of at most 4000 characters, and a row without a URL cannot be stored.
   */
  @Column(name = "url", length = 4000, nullable = false)
  private String url;

  @Column(name = "order_idx", nullable = false)
  private int orderIdx;

  public GroupLandingPage() {
  }

  public GroupLandingPage(Long groupId, String url, int orderIdx) {
    this.groupId = groupId;
    this.url = url;
    this.orderIdx = orderIdx;
  }

  public String getId() {
    return id;
  }

  public Long getGroupId() {
    return groupId;
  }

  public String getUrl() {
    return url;
  }

  public int getOrderIdx() {
    return orderIdx;
  }

  @Override
  public String toString() {
    return "GroupLandingPage[groupId=" + groupId + ", url=" + url + ", orderIdx=" + orderIdx + "]";
  }
}
