/*
 * Stores user activity rows in a CdtRepo, converting UserActivityInfo to and from TypedValue, and
 * asks the supplier for the repo on every call. A login is a strict upsert through persist, and
 * per-request activity is an upsert through persistAsync. A destroyed session is a persistAsync
 * delete by id. Server shutdown deletes rows that match this server and have a non-null session
 * uuid. Reads sort by lastRequestTs descending, and getSchema declares the entity with the id
 * property and a one-day TTL.
 */
package com.torneno.security.auth.activity;

import com.appian.dl.query.Criteria;
import com.appian.dl.query.GenericQuery;
import com.appian.dl.query.GenericQuery.GenericBuilder.FilterOpLiteral;
import com.appian.dl.query.GenericQuery.GenericBuilder.LogicalOp;
import com.appian.dl.query.PagingInfo;
import com.appian.dl.query.Query;
import com.appian.dl.query.SortInfo;
import com.appian.dl.repo.Entity;
import com.appian.dl.repo.EntityImpl;
import com.appian.dl.repo.PersistRequest;
import com.appian.dl.repo.PersistenceMetadata;
import com.appian.dl.repo.PersistenceMetadataImpl;
import com.appian.dl.repo.QueryRequest;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.WriteVisibilityLevel;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.cdt.CdtSchemaBuilder;
import com.torneno.security.auth.activity.UserActivityInfo.Field;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.net.HostAndPort;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UserActivityServiceImpl implements UserActivityService {
  /**
   * Computed once when the class loads and used by every query and delete; getSchema builds its
   * own copy.
   */
  private static final Datatype UA_DT = UserActivityInfo.getDatatype();
  /**
   * Called on each operation rather than once, so no repo reference is held by this object.
   */
  private final Supplier<CdtRepo> repoSupplier;

  public UserActivityServiceImpl(Supplier<CdtRepo> repoSupplier) {
    this.repoSupplier = Preconditions.checkNotNull(repoSupplier);
  }

  private CdtRepo getRepo() {
    return repoSupplier.get();
  }

  public static Schema<Datatype> getSchema() {
    final Datatype uaDt = UserActivityInfo.getDatatype();

    // Rows are keyed by the id field, so an upsert with an existing id replaces that row.
    // Stateless rows are never deleted by session events; only this TTL removes them.
    final PersistenceMetadata uaMd = PersistenceMetadataImpl.builder().idPropertyName(Field.id.toString()).
        ttlMsBeforeDeletion(TimeUnit.DAYS.toMillis(1)). // delete activity rows older than this
        build();
    final Entity<Datatype> uaEntity = new EntityImpl<Datatype>(uaDt, uaMd);

    return CdtSchemaBuilder.schema(uaEntity);
  }

  @Override
  public void recordLogin(UserActivityInfo info) {
    final TypedValue infoTv = UserActivityInfo.toTv(info);
    // Unlike recordActivity, this write uses STRICT write visibility and goes through persist
    // rather than persistAsync.
    final PersistRequest<Datatype, TypedValue, TypedValue> q =
        PersistRequest.<Datatype, TypedValue, TypedValue> builder().
            writeVisibility(WriteVisibilityLevel.STRICT).
            upsert(infoTv).
            build();
    getRepo().persist(q);
  }

  @Override
  public void recordActivity(UserActivityInfo info) {
    // TODO add per-user/session caching to mitigate needless db writes?
    final TypedValue infoTv = UserActivityInfo.toTv(info);
    // Same upsert as recordLogin, but with default visibility and sent with persistAsync.
    final PersistRequest<Datatype, TypedValue, TypedValue> q =
        PersistRequest.<Datatype, TypedValue, TypedValue> builder().
            upsert(infoTv).
            build();
    getRepo().persistAsync(q);
  }

  @Override
  public void recordSessionDestroyed(UserSessionDestroyedInfo info) {
    // Removes a row only when this id equals the id stored for that session's activity.
    final TypedValue idTv = TypedValues.tvString(info.getId());
    final PersistRequest<Datatype, TypedValue, TypedValue> q =
        PersistRequest.<Datatype, TypedValue, TypedValue> builder().
            delete(UA_DT, idTv).
            build();
    getRepo().persistAsync(q);
  }

  @Override
  public void deleteStatefulSessionsForServer(HostAndPort server) {
    final TypedValue serverTv = TypedValues.tvString(server.toString());
    final Criteria criteria = LogicalOp.and(
            FilterOpLiteral.eq(Field.server.toString(), serverTv),
            FilterOpLiteral.notNull(Field.sessionUuid.toString()));
    getRepo().deleteDataByCriteria(UA_DT, criteria);
  }

  @Override
  public void deleteAll() {
    // Removes every row, stateful or not.
    getRepo().deleteData();
  }

  @Override
  public List<UserActivityInfo> getActivity(int maxResults) {
    // Returns the first page of maxResults rows, newest request first; username ascending orders
    // rows that share a timestamp.
    final PagingInfo pagingInfo = new PagingInfo(0, maxResults,
        SortInfo.desc(Field.lastRequestTs.toString()),
        SortInfo.asc(Field.username.toString())); // tie-breaker secondary sort for consistent paging results
    final Query q = GenericQuery.builder().page(pagingInfo).build();
    final List<TypedValue> tvs = getRepo().query(QueryRequest.request(UA_DT, q).build()).getResults();
    final List<UserActivityInfo> results = tvsToUserActivityInfos(tvs);
    return results;
  }

  @Override
  public List<UserActivityInfo> getActivityForUser(String username) {
    // A null or empty username throws IllegalArgumentException before any query runs.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "blank username");
    final Criteria criteria = FilterOpLiteral.eq(Field.username.toString(), TypedValues.tvString(username));
    final PagingInfo pagingInfo = new PagingInfo(0, -1,
        SortInfo.desc(Field.lastRequestTs.toString())); // sorted by lastRequestTs desc
    final Query q = GenericQuery.builder().criteria(criteria).page(pagingInfo).build();
    final List<TypedValue> tvs = getRepo().query(QueryRequest.request(UA_DT, q).build()).getResults();
    final List<UserActivityInfo> results = tvsToUserActivityInfos(tvs);
    return results;
  }

  private static List<UserActivityInfo> tvsToUserActivityInfos(List<TypedValue> tvs) {
    // A null result list becomes an empty list; otherwise rows are converted one by one in query
    // order.
    if (tvs == null) {
      return Collections.emptyList();
    }
    final List<UserActivityInfo> results = Lists.newArrayListWithExpectedSize(tvs.size());
    for (TypedValue tv : tvs) {
      results.add(UserActivityInfo.fromTv(tv));
    }
    return results;
  }

  @Override
  public long getActivityCount() {
    // Counts every stored row, including stateless ones and rows whose sessions have timed out.
    return getRepo().count();
  }

  @Override
  public long getActivityCountForUser(String username, long sessionTimeoutMs) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "blank username");
    // The cutoff is now minus the timeout. For example, a 1800000 ms timeout at 12:30:00 gives
    // 12:00:00, so a session last used at 11:59:00 is not counted.
    final TypedValue earliestValidSessionTime = TypedValues.tvTimestamp(new Timestamp(System.currentTimeMillis() - sessionTimeoutMs));
    final Criteria criteria = LogicalOp.and(
            FilterOpLiteral.eq(Field.username.toString(), TypedValues.tvString(username)),
            FilterOpLiteral.notNull(Field.sessionUuid.toString()),
            FilterOpLiteral.gte(Field.lastRequestTs.toString(), earliestValidSessionTime));
    final Query q = GenericQuery.builder().criteria(criteria).allUnsorted().build();
    // Only the total count is read; the criteria restrict it to the user's stateful rows inside
    // the timeout window.
    return getRepo().query(QueryRequest.request(UA_DT, q).build()).getTotalCount();
  }
}
