/*
 * Simplifies the WHERE clause of each SELECT by merging constant bounds on the same column, but
 * only when the whole clause is joined by AND alone or by OR alone. visit walks compound queries
 * side by side and runs a SubqueryVisitor on each select. It then makes two passes, one for lower
 * bounds and one for upper bounds. In each pass collectRanges flattens the condition tree into
 * RangeEntry items, dropping one of two bounds on a column as BiggerComparator or
 * SmallerComparator decides, and combine rebuilds the clause from what is left. The clause is
 * written back only if a pass merged something.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.List;

public class ConditionMerger extends NodeVisitor {
  private final QueryRequest statement;

  public ConditionMerger(NodeVisitor parent, List<Exception> errors, QueryRequest statement) {
    super(parent, errors);
    this.statement = statement;
  }

  @Override
  public void visit(QueryRequest node, MetadataProvider context, Scope scope) throws Exception {
    if (!(node instanceof QueryStatement))
      return;

    // Each side of a compound query goes through this same method, so nested compounds are reached
    // recursively, and the compound node itself is never merged.
    if (node instanceof CompoundQuery) {
      visit(((CompoundQuery) node).getLeft(), context, scope);
      visit(((CompoundQuery) node).getRight(), context, scope);
      return;
    }

    // Any other query statement is cast to SelectStatement, and SubqueryVisitor runs on it before
    // its own WHERE is merged.
    SelectStatement select = (SelectStatement) node;
    new SubqueryVisitor(this, errors, context, scope).visit(select);

    ConditionExpression where = select.getWhere();
    // A missing clause or a lone comparison has nothing to merge with.
    if (where == null || where instanceof ComparisonCondition) {
      return;
    }

    LogicalOperator operator = LogicalOperator.Unknown;
    // A mixed clause such as a > 1 AND (a > 2 OR b < 3) fails both checks, so operator stays
    // Unknown and the clause is left as it is.
    if (hasOperator(where, LogicalOperator.And)) {
      operator = LogicalOperator.And;
    } else if (hasOperator(where, LogicalOperator.Or)) {
      operator = LogicalOperator.Or;
    }
    if (operator == LogicalOperator.Unknown)
      return;

    // ranges holds the flattened leaves of the current pass in left-to-right order, and keys holds
    // the comparison operators that pass merges.
    ArrayList<RangeEntry> ranges = new ArrayList<RangeEntry>();
    ArrayList<ComparisonOperator> keys = new ArrayList<ComparisonOperator>();
    keys.add(ComparisonOperator.BIGGER);
    keys.add(ComparisonOperator.BIGGER_EQUAL);
    boolean changed = false;
    if (collectRanges(where, keys, new BiggerComparator(), ranges, operator, context, scope)) {
      changed = true;
      where = combine(ranges, operator);
    }

    // The upper-bound pass flattens the clause the first pass may have rebuilt, so both lists must
    // be emptied and refilled first.
    ranges.clear();
    keys.clear();
    keys.add(ComparisonOperator.SMALLER);
    keys.add(ComparisonOperator.SMALLER_EQUAL);
    if (collectRanges(where, keys, new SmallerComparator(), ranges, operator, context, scope)) {
      changed = true;
      where = combine(ranges, operator);
    }

    if (changed) {
      select.setWhere(where);
    }
  }

  /**
   * Returns false as soon as a binary node uses another operator; leaves and other non-binary
   * conditions count as matching, so a clause with no binary node at all yields true for And.
   */
  private boolean hasOperator(ConditionExpression source, LogicalOperator operator) {
    if (source instanceof BinaryCondition) {
      BinaryCondition target = (BinaryCondition) source;
      if (operator != target.getOperator()) {
        return false;
      }

      if ((target.getLeft() instanceof ConditionExpression) && !hasOperator((ConditionExpression) target.getLeft(), operator)) {
        return false;
      }

      if ((target.getRight() instanceof ConditionExpression) && !hasOperator((ConditionExpression) target.getRight(), operator)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Appends one entry per leaf to ranges and returns true if any leaf was merged with an earlier
   * bound. A leaf becomes a bound entry only when its operator is in keys, its left side is an
   * AttributeOperand and its right side is a constant literal.
   */
  private boolean collectRanges(Condition source, ArrayList<ComparisonOperator> keys, RangeComparator comparer, ArrayList<RangeEntry> ranges, LogicalOperator operator, MetadataProvider context, Scope scope) {
    if (source instanceof ComparisonCondition) {
      ComparisonCondition target = (ComparisonCondition) source;
      ComparisonOperator op = target.getOperator();
      String column = null;
      boolean keep = true;
      boolean found = false;
      RangeEntry replace = null;

      if (containsOp(op, keys) && target.getLeft() instanceof AttributeOperand) {
        column = ((AttributeOperand) target.getLeft()).getName();
        Condition rightExpr = target.getRight();
        if (rightExpr instanceof LiteralOperand && rightExpr.isConstant()) {
          replace = new RangeEntry(target, column, true);
          // Scans backwards and stops at the nearest earlier bound on the same column, with names
          // compared ignoring case.
          for (int i = ranges.size() - 1; i >= 0; i--) {
            RangeEntry prev = ranges.get(i);
            if (prev.isBound() && ConfigUtils.equalsIgnoreCase(column, prev.getColumn()) && containsOp(prev.getCriteria().getOperator(), keys)) {
              try {
                // A true result removes the earlier entry, and the new one is appended at the end,
                // so merging can reorder the clause: x > 3 AND y = 1 AND x > 5 can become y = 1
                // AND x > 5. A false result drops the new comparison instead.
                if (comparer.compareCriteria(target, prev.getCriteria(), findColumnType(column, context, scope), operator)) {
                  ranges.remove(i);
                } else {
                  keep = false;
                }
                found = true;
                break;
              } catch (Exception ex) {
              }
            }
          }
        }
      }

      if (keep) {
        // Comparisons outside this pass keep their place as unbound entries; column is null unless
        // the operator matched and the left side was an attribute.
        ranges.add(replace != null ? replace : new RangeEntry(target, column, false));
      }

      return found;
    } else if (source instanceof BinaryCondition) {
      BinaryCondition target = (BinaryCondition) source;

      // Both sides are always collected, even when the left one already merged, so ranges ends up
      // holding every leaf.
      boolean foundLeft = collectRanges(target.getLeft(), keys, comparer, ranges, operator, context, scope);
      boolean foundRight = collectRanges(target.getRight(), keys, comparer, ranges, operator, context, scope);

      return foundLeft || foundRight;
    }

    // any other condition stays as it is
    ranges.add(new RangeEntry(source, null, false));
    return false;
  }

  /**
   * The type comes from the metadata of the scope statement's table, with the column matched
   * ignoring case. When the table name matches the scope path, -99 is returned without any lookup,
   * and an unknown column throws, which collectRanges ignores.
   */
  private int findColumnType(String column, MetadataProvider context, Scope scope) throws Exception {
    FromItem table = scope.getStatement().getTable();
    String tableName = table.getTableName();
    if (ConditionUtil.matchesNameInPath(tableName, scope)) {
      return -99;
    }
    ColumnInfo[] cols = context.getColumns(table.getCatalog(), table.getSchema(), tableName);
    for (int i = 0; i < cols.length; i++) {
      ColumnInfo col = cols[i];
      if (ConfigUtils.equalsIgnoreCase(column, col.getName())) {
        return col.getType();
      }
    }

    throw ErrorFactory.create("The column meta is not found!");
  }

  private boolean containsOp(ComparisonOperator op, ArrayList<ComparisonOperator> keys) {
    for (int i = 0; i < keys.size(); i++) {
      if (op == keys.get(i)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Joins the surviving criteria in list order with the one operator, so the rebuilt clause lacks
   * only the dropped bounds.
   */
  private ConditionExpression combine(ArrayList<RangeEntry> ranges, LogicalOperator operator) {
    List<Condition> list = new ArrayList<Condition>();
    for (int i = 0; i < ranges.size(); i++) {
      list.add(ranges.get(i).criteria);
    }

    return QueryUtil.combine(list, operator);
  }

  /**
   * One flattened leaf of the clause; bound marks a constant bound on column, and getCriteria is
   * only called on bound entries because its cast holds only for comparisons.
   */
  class RangeEntry {
    private Condition criteria;
    private String column;
    private boolean bound;

    public RangeEntry(Condition criteria, String column, boolean bound) {
      this.criteria = criteria;
      this.column = column;
      this.bound = bound;
    }

    public ComparisonCondition getCriteria() {
      return (ComparisonCondition) criteria;
    }

    public String getColumn() {
      return column;
    }

    public boolean isBound() {
      return bound;
    }
  }

  /**
   * Chooses between two upper bounds on a column, returning true to keep src, the newer one, and
   * drop dest. If compareValues gives GREATER for src against dest, AND keeps dest and OR keeps
   * src, and any result other than GREATER or EQUAL does the reverse. At equal values < wins under
   * AND and <= wins under OR, and two equal operators keep the earlier one.
   */
  class SmallerComparator extends RangeComparator {
    public SmallerComparator() {
      strictOrder = true;
      supportsEqual = true;
    }

    @Override
    public boolean compareCriteria(ComparisonCondition src, ComparisonCondition dest, int type, LogicalOperator operator) throws Exception {
      // This exception is caught in collectRanges, so values that cannot be compared are simply
      // not merged.
      RangeComparator.Result result = compareValues(src.getRight(), dest.getRight(), type);
      if (result == RangeComparator.Result.NOT_COMPARABLE) {
        throw ErrorFactory.create("The criteria can't be compared!");
      }

      if (operator == LogicalOperator.And) {
        if (result == RangeComparator.Result.GREATER) {
          return false;
        } else if (result == RangeComparator.Result.EQUAL) {
          ComparisonOperator srcOp = src.getOperator();
          ComparisonOperator dstOp = dest.getOperator();
          if ((srcOp == ComparisonOperator.SMALLER) && (dstOp == ComparisonOperator.SMALLER_EQUAL)) {
            return true;
          } else if ((srcOp == ComparisonOperator.SMALLER_EQUAL) && (dstOp == ComparisonOperator.SMALLER)) {
            return false;
          } else {
            return false;
          }
        }
        return true;
      } else if (operator == LogicalOperator.Or) {
        if (result == RangeComparator.Result.GREATER) {
          return true;
        } else if (result == RangeComparator.Result.EQUAL) {
          ComparisonOperator srcOp = src.getOperator();
          ComparisonOperator dstOp = dest.getOperator();
          if ((srcOp == ComparisonOperator.SMALLER) && (dstOp == ComparisonOperator.SMALLER_EQUAL)) {
            return false;
          } else if ((srcOp == ComparisonOperator.SMALLER_EQUAL) && (dstOp == ComparisonOperator.SMALLER)) {
            return true;
          } else {
            return false;
          }
        }
        return false;
      }
      // visit only ever passes And or Or, because it returns early on Unknown.
      throw ErrorFactory.create("Not Supported!");
    }
  }

  /**
   * Chooses between two lower bounds on a column, returning true to keep src and drop dest. For x
   * > 3 AND x > 5, a GREATER result for 5 against 3 removes x > 3 and keeps x > 5, while under OR
   * a GREATER result keeps the earlier bound. At equal values > wins under AND and >= wins under
   * OR, and two equal operators keep the earlier one.
   */
  class BiggerComparator extends RangeComparator {
    public BiggerComparator() {
      strictOrder = true;
      supportsEqual = true;
    }

    @Override
    public boolean compareCriteria(ComparisonCondition src, ComparisonCondition dest, int type, LogicalOperator operator) throws Exception {
      RangeComparator.Result result = compareValues(src.getRight(), dest.getRight(), type);
      if (result == RangeComparator.Result.NOT_COMPARABLE) {
        throw ErrorFactory.create("The criteria can't be compared!");
      }

      if (operator == LogicalOperator.And) {
        if (result == RangeComparator.Result.GREATER) {
          return true;
        } else if (result == RangeComparator.Result.EQUAL) {
          ComparisonOperator srcOp = src.getOperator();
          ComparisonOperator dstOp = dest.getOperator();
          if ((srcOp == ComparisonOperator.BIGGER) && (dstOp == ComparisonOperator.BIGGER_EQUAL)) {
            return true;
          } else if ((srcOp == ComparisonOperator.BIGGER_EQUAL) && (dstOp == ComparisonOperator.BIGGER)) {
            return false;
          } else {
            return false;
          }
        }
        return false;
      } else if (operator == LogicalOperator.Or) {
        if (result == RangeComparator.Result.GREATER) {
          return false;
        } else if (result == RangeComparator.Result.EQUAL) {
          ComparisonOperator srcOp = src.getOperator();
          ComparisonOperator dstOp = dest.getOperator();
          if ((srcOp == ComparisonOperator.BIGGER) && (dstOp == ComparisonOperator.BIGGER_EQUAL)) {
            return false;
          } else if ((srcOp == ComparisonOperator.BIGGER_EQUAL) && (dstOp == ComparisonOperator.BIGGER)) {
            return true;
          } else {
            return false;
          }
        }
        return true;
      }
      throw ErrorFactory.create("Not Supported!");
    }
  }
}
