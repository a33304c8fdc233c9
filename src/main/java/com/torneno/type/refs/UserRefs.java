package com.torneno.type.refs;

import com.google.common.base.Function;

public final class UserRefs {
  private UserRefs() {
  }

  /** The RDBMS id of a ref whose id is numeric. */
  public static final Function<UserRef, Long> selectRdbmsId = new Function<UserRef, Long>() {
    @Override
    public Long apply(UserRef input) {
      return (Long) input.getId();
    }
  };
}
