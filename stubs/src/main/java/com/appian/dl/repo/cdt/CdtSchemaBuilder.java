// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.Schema;

import java.util.Arrays;

public final class CdtSchemaBuilder {

  private CdtSchemaBuilder() {
  }

  @SafeVarargs
  public static <T> Schema<T> schema(Entity<T>... entities) {
    return new Schema<>(Arrays.asList(entities));
  }
}
