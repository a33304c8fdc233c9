// Stand-in for the platform's import/export reference labels (a host, not rebuilt).
package com.torneno.ix.binding;

/** How an export names the place a foreign key was found in. */
public enum BreadcrumbText {
  urlConfigList,
  groups
}
