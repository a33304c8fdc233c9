// Stand-in for the platform data layer (a host, not rebuilt): query description objects.
package com.appian.dl.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GenericQuery implements Query {

  private final Criteria criteria;
  private final PagingInfo pagingInfo;

  private GenericQuery(Criteria criteria, PagingInfo pagingInfo) {
    this.criteria = criteria;
    this.pagingInfo = pagingInfo;
  }

  public static GenericBuilder builder() {
    return new GenericBuilder();
  }

  @Override
  public Criteria getCriteria() {
    return criteria;
  }

  @Override
  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  @Override
  public String toString() {
    return "GenericQuery[criteria=" + criteria + ", paging=" + pagingInfo + "]";
  }

  public static final class GenericBuilder {
    private Criteria criteria;
    private PagingInfo pagingInfo;

    private GenericBuilder() {
    }

    public GenericBuilder criteria(Criteria criteria) {
      this.criteria = criteria;
      return this;
    }

    public GenericBuilder page(PagingInfo pagingInfo) {
      this.pagingInfo = pagingInfo;
      return this;
    }

    /** All rows, in no particular order. */
    public GenericBuilder allUnsorted() {
      this.pagingInfo = new PagingInfo(0, -1);
      return this;
    }

    public Query build() {
      return new GenericQuery(criteria, pagingInfo);
    }

    /** Logical combination of filters. */
    public enum LogicalOp {
      AND, OR;

      public static Criteria and(Criteria... criteria) {
        return new Logical(AND, Arrays.asList(criteria));
      }

      public static Criteria or(Criteria... criteria) {
        return new Logical(OR, Arrays.asList(criteria));
      }

      public static final class Logical implements Criteria {
        private final LogicalOp op;
        private final List<Criteria> criteria;

        private Logical(LogicalOp op, List<Criteria> criteria) {
          this.op = op;
          this.criteria = Collections.unmodifiableList(criteria);
        }

        public LogicalOp getOp() {
          return op;
        }

        public List<Criteria> getCriteria() {
          return criteria;
        }

        @Override
        public String toString() {
          return op + criteria.toString();
        }
      }
    }

    /** Comparison of one field with a literal value. */
    public enum FilterOpLiteral {
      EQ, GTE, NOT_NULL;

      public static Criteria eq(String field, Object value) {
        return new Filter(field, EQ, value);
      }

      public static Criteria gte(String field, Object value) {
        return new Filter(field, GTE, value);
      }

      public static Criteria notNull(String field) {
        return new Filter(field, NOT_NULL, null);
      }

      public static final class Filter implements Criteria {
        private final String field;
        private final FilterOpLiteral op;
        private final Object value;

        private Filter(String field, FilterOpLiteral op, Object value) {
          this.field = field;
          this.op = op;
          this.value = value;
        }

        public String getField() {
          return field;
        }

        public FilterOpLiteral getOp() {
          return op;
        }

        public Object getValue() {
          return value;
        }

        @Override
        public String toString() {
          return field + " " + op + (op == NOT_NULL ? "" : " " + value);
        }
      }
    }
  }
}
