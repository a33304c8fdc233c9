// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo;

import com.appian.dl.query.Query;

/** A query against the rows of one type. */
public final class QueryRequest<D> {

  private final D type;
  private final Query query;

  private QueryRequest(D type, Query query) {
    this.type = type;
    this.query = query;
  }

  public static <D> Builder<D> request(D type, Query query) {
    return new Builder<>(type, query);
  }

  public D getType() {
    return type;
  }

  public Query getQuery() {
    return query;
  }

  public static final class Builder<D> {
    private final D type;
    private final Query query;

    private Builder(D type, Query query) {
      this.type = type;
      this.query = query;
    }

    public QueryRequest<D> build() {
      return new QueryRequest<>(type, query);
    }
  }
}
