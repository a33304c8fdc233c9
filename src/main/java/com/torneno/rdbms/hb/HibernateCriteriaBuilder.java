/*
 * Collects a property, parameter values, orderings and one projection through chained setters.
 * getList then creates one Criteria per batch and concatenates their results. Parameter and order
 * calls accumulate, while property and projections replace earlier values.
 */
package com.torneno.rdbms.hb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;

/**
 * Builds and runs "entities (or projections) whose property is one of the parameters" over the
 * legacy Criteria API. An empty parameter list returns an empty list without a query.
 */
public class HibernateCriteriaBuilder {
  private final Session session;
  private final String entityName;
  private String property;
  private final List<Object> parameters = new ArrayList<>();
  private final List<Order> orders = new ArrayList<>();
  private Projection projection;

  public HibernateCriteriaBuilder(Session session, String entityName) {
    this.session = session;
    this.entityName = entityName;
  }

  public HibernateCriteriaBuilder property(String property) {
    this.property = property;
    return this;
  }

  public HibernateCriteriaBuilder parameters(Collection<?> values) {
    parameters.addAll(values);
    return this;
  }

  public HibernateCriteriaBuilder parameters(Object... values) {
    parameters.addAll(Arrays.asList(values));
    return this;
  }

  public HibernateCriteriaBuilder order(Order order) {
    orders.add(order);
    return this;
  }

  public HibernateCriteriaBuilder projections(Projection projection) {
    this.projection = projection;
    return this;
  }

  @SuppressWarnings("unchecked")
  public <R> List<R> getList() {
    List<R> result = new ArrayList<>();
    // The empty-parameter shortcut applies only when a property is set; with no property the query
    // runs unfiltered over every row.
    if (property != null && parameters.isEmpty()) {
      return result;
    }
    // With a projection or orders, one query keeps results aggregated and sorted as a whole, and
    // createInConstraint still splits long lists into ORed IN lists. Without them, each batch of
    // 1000 runs as its own query.
    Iterable<List<Object>> batches = property == null || projection != null || !orders.isEmpty()
        ? java.util.Collections.singletonList(parameters) : HibernateUtils.splitForInConstraint(parameters);
    for (List<Object> batch : batches) {
      Criteria crit = session.createCriteria(entityName);
      if (property != null) {
        crit.add(HibernateUtils.createInConstraint(property, batch));
      }
      if (projection != null) {
        crit.setProjection(projection);
      }
      for (Order order : orders) {
        crit.addOrder(order);
      }
      result.addAll(crit.list());
    }
    return result;
  }
}
