/*
 * Holds one URL and the group references bound to it, written by JAXB as a url element followed by
 * a groups wrapper of group elements. Groups can be given as numeric ids, which are wrapped in
 * GroupRefImpl, or as references; getGroupIds maps the references back to ids. Equality and
 * hashing compare both the URL and the reference set.
 */
package com.torneno.security.user.service;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration that maps a URL to groups.
 */
@XmlType( propOrder = {"url", "groupRefs"} )
public class UrlConfig {
  private String url;
  private Set<GroupRef> groupRefs;

  // Leaves groupRefs null, so setGroupRefs must be called before addGroupId or addGroupRef.
  public UrlConfig() { }

  public UrlConfig(String url) {
    // Starts with an empty group set, so the add methods work immediately.
    this(url, new HashSet<Long>());
  }

  public UrlConfig(String url, Set<Long> groupIds) {
    this.url = url;
    this.groupRefs = groupIds.stream().map(groupId -> new GroupRefImpl(groupId)).collect(Collectors.toSet());
  }

  @XmlElement(name = "url")
  public String getUrl() {
    return url;
  }

  public void setUrl (String url) {
    this.url = url;
  }

  @XmlElementWrapper(name = "groups")
  @XmlElement(name = "group")
  @HasForeignKeys(breadcrumb = BreadcrumbText.groups)
  public Set<GroupRef> getGroupRefs() {
    return groupRefs;
  }

  public void setGroupRefs (Set<GroupRef> groupRefs) {
    this.groupRefs = groupRefs;
  }

  // Kept out of the XML because the ids are derived from groupRefs, which is already written under
  // groups.
  @XmlTransient
  public Set<Long> getGroupIds() {
    // Returns a new set on each call, so adding to it leaves groupRefs unchanged; a null groupRefs
    // yields an empty set.
    return groupRefs == null ? Sets.<Long>newHashSet() : groupRefs.stream().map(ref -> ref.getId()).collect(Collectors.toSet());
  }

  public void addGroupId(Long groupId) {
    groupRefs.add(new GroupRefImpl(groupId));
  }

  public void addGroupRef(GroupRef groupRef) {
    groupRefs.add(groupRef);
  }

  @Override
  public String toString() {
    return "UrlConfig [url=" + url + ", groupRefs=" + groupRefs + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UrlConfig urlConfig = (UrlConfig) o;
    return Objects.equals(url, urlConfig.url) &&
        Objects.equals(groupRefs, urlConfig.groupRefs);
  }

  @Override
  public int hashCode() {
    // The hash follows the set's contents, so adding groups after storing this object in a hash
    // collection changes its hash.
    return Objects.hash(url, groupRefs);
  }
}
