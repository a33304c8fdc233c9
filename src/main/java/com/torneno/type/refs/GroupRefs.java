/*
 * Guava functions between group ids, refs and uuids; fromGroupId builds a ref with a null uuid,
 * which asUuid then returns as null.
 */
package com.torneno.type.refs;

import com.google.common.base.Function;

public final class GroupRefs {
  private GroupRefs() {
  }

  public static final Function<Long, GroupRef> fromGroupId = new Function<Long, GroupRef>() {
    @Override
    public GroupRef apply(Long input) {
      return new GroupRefImpl(input);
    }
  };

  public static final Function<GroupRef, String> asUuid = new Function<GroupRef, String>() {
    @Override
    public String apply(GroupRef input) {
      return input.getUuid();
    }
  };
}
