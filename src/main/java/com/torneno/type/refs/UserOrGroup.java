package com.torneno.type.refs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * Either a user or a group reference; in XML, a {@code user} or a {@code group} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserOrGroup {
  @XmlElements({ @XmlElement(name = "user", type = UserRefImpl.class), @XmlElement(name = "group", type = GroupRefImpl.class) })
  private Object value;

  public UserOrGroup() {
  }

  public UserOrGroup(UserRef user) {
    this.value = user;
  }

  public UserOrGroup(GroupRef group) {
    this.value = group;
  }

  public Object getValue() {
    return value;
  }
}
