/*
 * An immutable query value with its builder and the two kinds of criteria that form a tree:
 * Logical joins child criteria with AND or OR, and Filter tests one field. A tree is evaluated by
 * calling matches with a function that reads a row's fields by name. Without builder calls, a
 * query has null criteria, PagingInfo(0, PagingInfo.ALL) and an empty selection.
 */
package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A Query built with {@link #builder()}; the nested operators build its criteria.
 */
public final class GenericQuery implements Query {
  private final Criteria criteria;
  private final PagingInfo pagingInfo;
  private final List<String> selection;

  private GenericQuery(Criteria criteria, PagingInfo pagingInfo, List<String> selection) {
    this.criteria = criteria;
    this.pagingInfo = pagingInfo;
    this.selection = selection;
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
  public List<String> getSelection() {
    return selection;
  }

  @Override
  public String toString() {
    return "GenericQuery[criteria=" + criteria + ", paging=" + pagingInfo + ", selection=" + selection + "]";
  }

  public static final class GenericBuilder {
    private Criteria criteria;
    private PagingInfo pagingInfo = new PagingInfo(0, PagingInfo.ALL);
    private List<String> selection = Collections.emptyList();

    /**
     * Calling this again replaces the criteria instead of combining them; LogicalOp.and or
     * LogicalOp.or builds a combination.
     */
    public GenericBuilder criteria(Criteria criteria) {
      this.criteria = criteria;
      return this;
    }

    public GenericBuilder page(PagingInfo pagingInfo) {
      this.pagingInfo = pagingInfo;
      return this;
    }

    public GenericBuilder select(String... fields) {
      // The varargs array is copied, so later changes to the caller's array do not reach the
      // query. Calling select again replaces the selection rather than adding to it.
      this.selection = new ArrayList<>(Arrays.asList(fields));
      return this;
    }

    public Query build() {
      return new GenericQuery(criteria, pagingInfo, selection);
    }

    public enum LogicalOp {
      AND, OR;

      public static Criteria and(Criteria... criteria) {
        return new Logical(AND, Arrays.asList(criteria));
      }

      public static Criteria or(Criteria... criteria) {
        return new Logical(OR, Arrays.asList(criteria));
      }

      private static final class Logical implements Criteria {
        private final LogicalOp op;
        private final List<Criteria> criteria;

        Logical(LogicalOp op, List<Criteria> criteria) {
          this.op = op;
          this.criteria = criteria;
        }

        @Override
        public boolean matches(Function<String, Object> fields) {
          // Short-circuits: AND stops at the first false child, OR at the first true one. For
          // example, OR(eq(a,1), eq(b,2)) on a row with a=3 and b=2 tests both children and
          // returns true at the second. With no children the loop never runs, so AND returns true
          // and OR returns false.
          for (Criteria c : criteria) {
            boolean m = c.matches(fields);
            if (op == AND && !m) {
              return false;
            }
            if (op == OR && m) {
              return true;
            }
          }
          // This line is reached only when no child decided the result: every child matched under
          // AND, or none matched under OR.
          return op == AND;
        }

        @Override
        public String toString() {
          // Prints, for example, AND[status EQ open, id IN [1, 2]].
          return op + criteria.toString();
        }
      }
    }

    public enum FilterOpLiteral {
      EQ, IN;

      public static Criteria eq(String field, Object value) {
        return new Filter(EQ, field, value);
      }

      public static Criteria in(String field, Collection<?> values) {
        return new Filter(IN, field, values);
      }

      private static final class Filter implements Criteria {
        private final FilterOpLiteral op;
        private final String field;
        private final Object value;

        Filter(FilterOpLiteral op, String field, Object value) {
          this.op = op;
          this.field = field;
          this.value = value;
        }

        @Override
        public boolean matches(Function<String, Object> fields) {
          // If the reader returns null for the field, EQ matches only a null value, because
          // Objects.equals(null, null) is true.
          Object actual = fields.apply(field);
          if (op == EQ) {
            return Objects.equals(actual, value);
          }
          // The constructor is private, and only the in factory creates IN filters, so the value
          // is always a Collection here. Membership follows that collection's own contains rules.
          return ((Collection<?>) value).contains(actual);
        }

        @Override
        public String toString() {
          return field + " " + op + " " + value;
        }
      }
    }
  }
}
