/*
 * Runs Hibernate-backed queries on stored certificate records. The alias queries use Criteria on
 * the current session and project only the alias property. getAllByType uses the inherited
 * detached-criteria list helper instead. getAliasesByKeyTypesAndIssuers always filters on key
 * type. It then adds either a batched issuer IN list or, when no issuer is given, the CLIENT
 * certificate type.
 */
package com.torneno.security.ssl;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.rdbms.hb.HibernateUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class CertificateDataDaoImpl extends GenericDaoHbImpl<CertificateData, Long> implements CertificateDataDao {


  public CertificateDataDaoImpl(DaoContext daoContext) {
    super(daoContext);
  }


  @Override
  public CertificateData getByAlias(String alias) {
      return super.getUniqueResultByProperty("alias", alias);
  }

  @Override
  public Set<String> getAliasesByKeyTypesAndIssuers(Set<String> keyTypes, Set<String> issuers) {
    Session session = getSession();
    // Copies issuers into a list so that splitForInConstraint can batch it; a null issuers set
    // fails here.
    Collection<String> items = Lists.newArrayList(issuers);
    Set<String> queryResult = Sets.newHashSet();
    if (items.isEmpty()) { // no issuer named: the client certificates of any issuer match
      Criteria criteria = session.createCriteria(CertificateData.class.getName());
      criteria.setProjection(Projections.property("alias"));
      criteria.add(HibernateUtils.createInConstraint("keyType", keyTypes));
      // The certificate type is restricted only in this branch; the issuer branch below returns
      // aliases of any certificate type.
      criteria.add(Restrictions.eq("certType", CertificateData.CertificateType.CLIENT));
      return Sets.newHashSet(criteria.list());
    }

    /* The issuers are queried in batches as split by splitForInConstraint, and the aliases of all
       batches are combined. */
    for (List<String> batch: HibernateUtils.splitForInConstraint(items)) {
      Criteria criteria = session.createCriteria(CertificateData.class.getName());
      criteria.setProjection(Projections.property("alias"));
      criteria.add(HibernateUtils.createInConstraint("keyType", keyTypes));
      criteria.add(HibernateUtils.createInConstraint("issuer", batch));
      // The HashSet merges the batches and drops any alias returned more than once.
      queryResult.addAll(criteria.list());
    }

    return queryResult;
  }
  
  @Override
  public List<CertificateData> getAllByType(CertificateData.CertificateType certType) {
    // Builds the query against this DAO's entity name and runs it through the inherited list
    // helper.
    DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
    criteria.add(Restrictions.eq("certType", certType));
    return getListByCriteria(criteria);
  }
  
  @Override
  public List<String> getAllAliases() {
    Session session = getSession();
    Criteria criteria = session.createCriteria(CertificateData.class.getName());
    criteria.setProjection(Projections.property("alias"));
    // Because of the projection, each row is an alias string; no ordering is set, so the order is
    // whatever the database returns.
    return criteria.list();
  }
}
