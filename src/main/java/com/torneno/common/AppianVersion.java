package com.torneno.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dotted version number such as {@code 16.2} or {@code 7.1.4}, compared part by part as numbers
 * (a missing part counts as 0). {@link #emptyVersion} is lower than every version and
 * {@link #maxVersion} higher than every version.
 */
public final class AppianVersion implements Comparable<AppianVersion>, Serializable {
  private static final long serialVersionUID = 1L;

  /** No version: lower than any other; the value of an unset minimum version. */
  public static final AppianVersion emptyVersion = new AppianVersion("", Collections.<Integer>emptyList(), false);
  /** Higher than any other version. */
  public static final AppianVersion maxVersion = new AppianVersion("max", Collections.<Integer>emptyList(), true);

  private final String text;
  private final List<Integer> parts;
  private final boolean max;

  /**
   * @param version dotted numbers; a part that does not start with digits stops the parsing (e.g.
   *                "7.1-beta" is 7.1). A blank text gives a version equal to {@link #emptyVersion}.
   */
  public AppianVersion(String version) {
    this(version == null ? "" : version.trim(), parse(version), false);
  }

  private AppianVersion(String text, List<Integer> parts, boolean max) {
    this.text = text;
    this.parts = parts;
    this.max = max;
  }

  private static List<Integer> parse(String version) {
    List<Integer> parts = new ArrayList<>();
    if (version == null) {
      return parts;
    }
    for (String part : version.trim().split("\\.")) {
      int end = 0;
      while (end < part.length() && Character.isDigit(part.charAt(end))) {
        end++;
      }
      if (end == 0) {
        break;
      }
      parts.add(Integer.valueOf(part.substring(0, end)));
      if (end < part.length()) {
        break;
      }
    }
    return parts;
  }

  @Override
  public int compareTo(AppianVersion other) {
    if (max || other.max) {
      return Boolean.compare(max, other.max);
    }
    int n = Math.max(parts.size(), other.parts.size());
    for (int i = 0; i < n; i++) {
      int a = i < parts.size() ? parts.get(i) : 0;
      int b = i < other.parts.size() ? other.parts.get(i) : 0;
      if (a != b) {
        return Integer.compare(a, b);
      }
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AppianVersion && compareTo((AppianVersion) o) == 0;
  }

  @Override
  public int hashCode() {
    if (max) {
      return Integer.MAX_VALUE;
    }
    int h = 0;
    int last = parts.size();
    while (last > 0 && parts.get(last - 1) == 0) {
      last--;
    }
    for (int i = 0; i < last; i++) {
      h = 31 * h + parts.get(i);
    }
    return h;
  }

  @Override
  public String toString() {
    return text;
  }
}
