// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/** The entities a repository stores, looked up by their type. */
public class Schema<T> {

  private final Map<T, Entity<T>> entities = new LinkedHashMap<>();

  public Schema(List<Entity<T>> entities) {
    for (Entity<T> e : entities) {
      this.entities.put(e.getType(), e);
    }
  }

  public List<Entity<T>> getEntities() {
    return Collections.unmodifiableList(new ArrayList<>(entities.values()));
  }

  public Entity<T> getEntity(T type) {
    return entities.get(type);
  }
}
