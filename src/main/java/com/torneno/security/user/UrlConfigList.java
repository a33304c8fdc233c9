/*
 * Wraps a list of UrlConfig objects so it can be bound to XML, with each element written as a
 * urlConfig entry. FULL_EQUIVALENCE compares two wrappers by the contents of their lists.
 */
package com.torneno.security.user;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.security.user.service.UrlConfig;
import com.google.common.base.Equivalence;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

public class UrlConfigList {
  private List<UrlConfig> urlConfigs;

  /**
   * Stores the given list itself, so later changes by the caller show through this wrapper.
   */
  public UrlConfigList(List<UrlConfig> urlConfigs) {
    this.urlConfigs = urlConfigs;
  }

  public UrlConfigList() {
    this.urlConfigs = Lists.newArrayList();
  }

  @XmlElement(name = "urlConfig", type = UrlConfig.class)
  @HasForeignKeys(breadcrumb = BreadcrumbText.urlConfigList)
  public List<UrlConfig> getUrlConfigs() {
    return urlConfigs;
  }

  public void setUrlConfigs(List<UrlConfig> urlConfigs) {
    this.urlConfigs = urlConfigs;
  }

  @Override
  public String toString() {
    return "UrlConfigList{" +
        "urlConfigs=" + urlConfigs +
        '}';
  }

  /**
   * Two wrappers match when their lists are equal element by element in order, so [a, b] and [b,
   * a] differ. The hash comes from the list hash, so matching wrappers hash alike.
   */
  public static final Equivalence FULL_EQUIVALENCE = new Equivalence<UrlConfigList>() {
    @Override
    protected boolean doEquivalent(UrlConfigList a, UrlConfigList b) {
      if (a == b) {
        return true;
      }
      if (b == null || a == null) {
        return false;
      }
      return Objects.equals(a.getUrlConfigs(), b.getUrlConfigs());
    }

    @Override
    protected int doHash(UrlConfigList o) {
      return Objects.hash(o.getUrlConfigs());
    }
  };
}
