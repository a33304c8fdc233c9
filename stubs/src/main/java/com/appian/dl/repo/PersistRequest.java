// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.AbstractMap;

/**
 * One write: rows to insert or replace (by id) and rows to delete (by type and id).
 *
 * @param <D> the type of the rows
 * @param <T> the row values
 * @param <I> the id values
 */
public final class PersistRequest<D, T, I> {

  private final WriteVisibilityLevel writeVisibility;
  private final List<T> upserts;
  private final List<Map.Entry<D, I>> deletes;

  private PersistRequest(WriteVisibilityLevel writeVisibility, List<T> upserts, List<Map.Entry<D, I>> deletes) {
    this.writeVisibility = writeVisibility;
    this.upserts = Collections.unmodifiableList(upserts);
    this.deletes = Collections.unmodifiableList(deletes);
  }

  public static <D, T, I> Builder<D, T, I> builder() {
    return new Builder<>();
  }

  public WriteVisibilityLevel getWriteVisibility() {
    return writeVisibility;
  }

  public List<T> getUpserts() {
    return upserts;
  }

  public List<Map.Entry<D, I>> getDeletes() {
    return deletes;
  }

  public static final class Builder<D, T, I> {
    private WriteVisibilityLevel writeVisibility = WriteVisibilityLevel.EVENTUAL;
    private final List<T> upserts = new ArrayList<>();
    private final List<Map.Entry<D, I>> deletes = new ArrayList<>();

    public Builder<D, T, I> writeVisibility(WriteVisibilityLevel level) {
      this.writeVisibility = level;
      return this;
    }

    public Builder<D, T, I> upsert(T value) {
      upserts.add(value);
      return this;
    }

    public Builder<D, T, I> delete(D type, I id) {
      deletes.add(new AbstractMap.SimpleImmutableEntry<>(type, id));
      return this;
    }

    public PersistRequest<D, T, I> build() {
      return new PersistRequest<>(writeVisibility, new ArrayList<>(upserts), new ArrayList<>(deletes));
    }
  }
}
