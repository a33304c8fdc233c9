// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo;

public class EntityImpl<T> implements Entity<T> {

  private final T type;
  private final PersistenceMetadata persistenceMetadata;

  public EntityImpl(T type, PersistenceMetadata persistenceMetadata) {
    this.type = type;
    this.persistenceMetadata = persistenceMetadata;
  }

  @Override
  public T getType() {
    return type;
  }

  @Override
  public PersistenceMetadata getPersistenceMetadata() {
    return persistenceMetadata;
  }
}
