// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo.cdt;

import com.appian.dl.query.Criteria;
import com.appian.dl.repo.PersistRequest;
import com.appian.dl.repo.QueryRequest;
import com.appian.dl.repo.QueryResult;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;

/** A repository of typed rows (the host's data store; nothing in this project implements it). */
public interface CdtRepo {

  void persist(PersistRequest<Datatype, TypedValue, TypedValue> request);

  void persistAsync(PersistRequest<Datatype, TypedValue, TypedValue> request);

  void deleteDataByCriteria(Datatype type, Criteria criteria);

  void deleteData();

  long count();

  QueryResult<TypedValue> query(QueryRequest<Datatype> request);
}
