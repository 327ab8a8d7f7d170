/*
 * Flattens derived tables found in a SELECT's FROM chain into the outer query, after a
 * SubqueryVisitor pass over the statement. visit copies the outer clauses into a QueryState, lets
 * mergeScope fold each accepted derived query's filters, ordering, grouping and limits into that
 * state while ColumnRewriter redirects column references, and finally writes the state back onto
 * the statement. checkNormalizable decides whether a derived query may be merged: a refusal for
 * the first FROM item propagates as an exception, while refusals for joined items are added to the
 * shared errors list and that item is left as it is. Compound queries are handled by visiting each
 * side.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.List;

final class QueryNormalizer extends NodeVisitor { 
  public QueryNormalizer(NodeVisitor visitor, List<Exception> errors)
  {
    super(visitor, errors);
  }

  @Override
  public void visit(QueryRequest query, MetadataProvider context, Scope scope) throws Exception 
  {
    // Anything that is not a QueryStatement is left untouched.
    if(!(query instanceof QueryStatement))
    {
      return;
    }

    // A compound query is not merged itself; each side is visited in turn, which also reaches
    // nested compounds through recursion.
    if(query instanceof CompoundQuery)
    {
      visit( ((CompoundQuery)query).getLeftQuery(), context, scope);
      visit( ((CompoundQuery)query).getRightQuery(), context, scope);
      return;
    }

    SelectStatement queryStatement = (SelectStatement)query;
    // Subqueries inside the statement are processed before its own FROM chain.
    new SubqueryVisitor(this, errors, context, scope).visit(queryStatement);
    
    FromItem fromItem = queryStatement.getFromTable();

    if(null == fromItem) return;
    // A FROM whose source is a compound query is never flattened, so the statement keeps its
    // shape.
    if(fromItem.getSource() instanceof CompoundQuery) return;

    // The state starts from the outer query's own clauses, and every merge below adds to it, so
    // all merges must finish before it is written back.
    QueryState state = QueryState.fromQuery(queryStatement);

    // Only a derived first source is checked here; a failed check throws out of visit instead of
    // being collected.
    if(fromItem.isDerivedTable())
    {
      JoinClause join = fromItem.getJoin();
      checkNormalizable(queryStatement, join, fromItem.getQuery(), null);
        
      // A derived query without FROM receives a placeholder table, whose name checkNormalizable
      // recognises when it tests for a single real table.
      if(fromItem.getQuery().getFromTable() == null)
      {
        fromItem.getQuery().setFrom(FromItem.fromTable("NO_TABLE_QUERY_TABLE").build());
      }

      //merge with the first source
      FromItem mergedQuery = mergeScope(state, fromItem.getQuery(), fromItem.getAlias());

      // With joins after the derived source, the original joins are reattached to the merged item,
      // and each ON condition is rewritten so that references through the derived alias point at
      // the merged source.
      if(fromItem.hasJoins())
      {
       ColumnRewriter rewriter = new ColumnRewriter( FromItem.of(fromItem.getSource()).alias(fromItem.getAlias()).build());

        JoinClause clause = fromItem.getJoin();
       
        fromItem = ConditionUtil.appendJoin(mergedQuery, 
               clause.getRight(), 
               clause.getJoinType(), 
               clause.isLateral(),
               clause.isNatural(),
               clause.getCondition());

        FromItem check = fromItem;
        // Walks the whole join chain, replacing each join by a copy with the rewritten condition
        // while keeping its type, natural and lateral flags.
        while(check.hasJoins())
        {
          clause = check.getJoin();
          ConditionExpression joinFilter = (ConditionExpression) ConditionUtil.transform(clause.getCondition(), null, rewriter);
          fromItem = ConditionUtil.replaceSubtree(fromItem, clause, new JoinClause(clause.getJoinType(), clause.getRight(), joinFilter, clause.isNatural(), clause.isLateral()));
          check = clause.getRight();
        }
      }
      else
      {
        fromItem = mergedQuery;
      }
    }

    //merge with the rest sources
    FromItem check = fromItem; 
    // Each joined right side is a candidate; after a merge the walk continues from the merged
    // item, so joins appended to it are visited next.
    while(check.hasJoins())
    {
      JoinClause joinClause = check.getJoin();
      check = joinClause.getRight(); 

      // Right sides that are plain tables, aggregate queries or queries with a WHERE are skipped
      // without an error.
      if( check.getQuery() == null || check.getQuery().isAggregate() || check.getQuery().getWhere() != null ) 
      {
        continue;
      }

      try
      {
        checkNormalizable(queryStatement, joinClause, check.getQuery(), null);
      }
      catch(Exception ex)
      {
        // A refused join is recorded and skipped, and the walk goes on with the next join.
        errors.add(ex);
        continue;
      }

      FromItem fromQuery = mergeScope(state, check.getQuery(), check.getAlias());

      // Joins inside the joined derived item are carried over onto the merged result so that they
      // are not lost.
      if(check.hasJoins())
      {
        fromQuery = ConditionUtil.appendJoin(fromQuery, 
                                              check.getJoin().getRight(), 
                                              check.getJoin().getJoinType(), 
                                              check.getJoin().isLateral(),
                                              check.getJoin().isNatural(),
                                              check.getJoin().getCondition());
      }

      // The rewriter is built from the right side's source and alias, so only references through
      // that alias in the ON condition change.
      ColumnRewriter rewriter = new ColumnRewriter(FromItem.of(check.getSource()).alias(check.getAlias()).build());
      ConditionExpression joinFilter = (ConditionExpression) ConditionUtil.transform(joinClause.getCondition(), null, rewriter);
      
      fromItem = ConditionUtil.replaceSubtree(fromItem, joinClause, new JoinClause(joinClause.getJoinType(), fromQuery, joinFilter, joinClause.isNatural(), joinClause.isLateral()));

      check = fromQuery;
    }

    // Writes every clause back from the state, including those no merge touched, so the statement
    // ends up matching the state exactly.
    queryStatement.setFrom(fromItem);
    queryStatement.setAttributes(state.columns);
    queryStatement.setHaving(state.having); 
    queryStatement.setWhere(state.where);
    queryStatement.setOrderBy(state.orderColumns);
    queryStatement.setGroupBy(state.groupColumns);
    queryStatement.setRowLimit(state.rowLimit);
    queryStatement.setRowOffset(state.rowOffset);
  } 

  /**
   * Folds one derived query into the outer state and returns the FROM item that replaces it. For
   * an outer WHERE x < 5 over a derived WHERE a > 1, state.where ends up as the rewritten x < 5
   * combined with AND and the resolved a > 1.
   */
  private FromItem mergeScope(QueryState state, SelectStatement derived, String alias) throws Exception
  {
    // When the derived query aggregates, the outer WHERE filters aggregated rows, so it is moved
    // into HAVING and combined with AND with any existing HAVING.
    if(QueryUtil.hasAggregates(derived.getAttributes()))
    {
      state.having = (ConditionExpression)ConditionUtil.combineWithAnd(state.having, state.where);
      state.where = null;
    }

    int count = state.columns.size();
    ColumnRewriter rewriter = new ColumnRewriter(FromItem.of(derived).alias(alias).build());
    for( int i = 0; i < count; i++)
    {
      AttributeRef attribute = state.columns.get(i);
      // A star is replaced by the derived query's column only when the derived query selects
      // exactly one non-star column; otherwise the star stays as written.
      if(attribute instanceof LiteralValue)
      {
        // "*" selects the derived table's one column
        if(derived.getAttributes().size() == 1 && !(derived.getAttributes().get(0) instanceof LiteralValue)) state.columns.set(i, derived.getAttributes().get(0).clone());
        continue;
      }
      // Columns qualified with another table are left alone; unqualified ones and those qualified
      // with this alias are rewritten.
      if(attribute.getTable() != null && !ConfigUtils.equalsIgnoreCase(attribute.getTable().getTableName(), alias))
      {
        continue;
      }

      AttributeRef replacement = (AttributeRef)ConditionUtil.transform(attribute, null, rewriter);
      state.columns.set(i, replacement);
    }

    // The rewriter serves the outer clauses, while the resolver serves clauses taken from inside
    // the derived query.
    ColumnResolveRule resolver = new ColumnResolveRule(FromItem.of(derived).alias(alias).build());
    state.where = (ConditionExpression)ConditionUtil.transform(state.where, null, rewriter);
    state.where = (ConditionExpression)ConditionUtil.combineWithAnd(state.where, ConditionUtil.transform(derived.getWhere(), null, resolver));

    state.having = (ConditionExpression)ConditionUtil.transform(state.having, null, rewriter);
    state.having = (ConditionExpression)ConditionUtil.combineWithAnd(state.having, ConditionUtil.transform(derived.getHaving(), null, resolver));

    // Outer ORDER BY items keep their place; a rewritten derived column is wrapped in a column
    // reference that keeps its alias.
    for(int i = 0; i < state.orderColumns.size(); i++)
    {
      ProjectionItem item = state.orderColumns.get(i);
      Condition condition = item.getExpression();

      AttributeRef attribute = (AttributeRef)ConditionUtil.transform(condition, null, rewriter);

      if(attribute != condition) 
      {
        if(attribute.isDerived()) 
        {
          attribute = new ColumnReferenceBuilder()
                            .expression(attribute)
                            .alias(attribute.getAlias(), false)
                            .build();
        }

        ProjectionItem newItem = new ProjectionItem(attribute, item.getAlias(), item.getSortOrder(), item.isHidden());
        state.orderColumns.set(i, newItem);
      }
    }

    // The derived query's ORDER BY items are appended after the outer ones, so outer keys sort
    // first.
    for(int i = 0; i < derived.getOrderBy().size(); i++)
    {
      ProjectionItem item = derived.getOrderBy().get(i);
      Condition transform = ConditionUtil.transform(item.getExpression(), null, resolver);
      if(transform != item.getExpression()) {
        item = new ProjectionItem(transform, item.getAlias(), item.getSortOrder(), item.isHidden());
      }

      state.orderColumns.add(item);
    }

    for(int i = 0; i < state.groupColumns.size(); i++)
    {
      Condition condition = state.groupColumns.get(i);
      Condition transform = ConditionUtil.transform(condition, null, rewriter);

      if(transform != condition) 
      {
        if(transform instanceof AttributeRef && ((AttributeRef)transform).isDerived()) 
        {
          state.groupColumns.set(i, new ColumnReferenceBuilder().expression((AttributeRef)transform)
                                                          .alias(((AttributeRef)transform).getAlias(), false)
                                                          .build());
        } else {
          state.groupColumns.set(i, transform);
        }
      }
    }

    // The derived query's GROUP BY items are appended after the outer ones, resolved against the
    // derived source.
    for(Condition condition : derived.getGroupBy())
    {
      Condition group = ConditionUtil.transform(condition, null, resolver);
      state.groupColumns.add(group);
    }

    // A limit or offset on the derived query replaces the outer one, and an absent one leaves the
    // outer value in place.
    if(derived.getRowLimit() != null) state.rowLimit = derived.getRowLimit();
    if(derived.getRowOffset() != null) state.rowOffset = derived.getRowOffset();

    // Without joins and without ORDER BY the derived table's source takes over the outer alias and
    // drops its join; otherwise its own FROM item is returned as it is.
    if(derived.getJoins().size() <= 0 && !derived.hasOrderBy())
    {
      FromItem fromItem = derived.getFromTable();
      return FromItem.builder(fromItem)
                         .alias(alias)
                         .join(null)
                         .build();
    }
    
    return derived.getFromTable();
  }

  /**
   * True when the parent has no joins or the child has neither WHERE nor HAVING, and the child has
   * no list values, no alias reuse under a grouped parent, and no limit that would change meaning.
   */
  private static boolean canNormalize(SelectStatement parent, SelectStatement child, boolean noQuery)
  {
    boolean hasValueExpressions = false;
    for(AttributeRef col : child.getAttributes()) 
    {
      if(col instanceof ListValue) 
      {
        hasValueExpressions = true;
        break;
      }
    }
    boolean hasAliasColumns = hasAliasedColumnReference(child.getAttributes()) && parent.getGroupBy().size() > 0;

    // A child limit or offset blocks the merge when the parent aggregates or when the caller
    // passed false, which checkNormalizable does for a parent that is not plain.
    boolean hasLimit = (child.getRowLimit() != null || child.getRowOffset() != null) && (parent.isAggregate() || !noQuery);

    return (parent.getJoins().size() == 0 || (child.getWhere() == null && child.getHaving() == null)) && !hasLimit && !hasValueExpressions && !hasAliasColumns;
  }

  /**
   * Throws a normalization error unless every condition listed in the final test holds; returns
   * normally otherwise.
   */
  private static void checkNormalizable(SelectStatement parent, JoinClause join, SelectStatement child, Scope scope) throws Exception
  {
    boolean isSelect = child instanceof SelectStatement;
    // A literal condition counts as an empty WHERE.
    boolean isParentWhereEmpty = parent.getWhere() == null || parent.getWhere() instanceof LiteralCondition;
    boolean childHasNoJoins = 0 == child.getJoins().size();
    boolean parentHasNoJoins = !parent.getFromTable().hasJoins();
    boolean eitherHasNoJoins = childHasNoJoins || parentHasNoJoins;
    
    boolean hasOuterJoins = join != null && 
                                (join.getJoinType() == JoinType.LEFT || join.getJoinType() == JoinType.RIGHT || join.getJoinType() == JoinType.FULL) &&
                                QueryUtil.hasComputedItems(child.getAttributes());
    
    boolean parentPlain = !QueryUtil.hasAggregates(parent.getAttributes()) && 0 == parent.getGroupBy().size();
    boolean childPlain = !QueryUtil.hasAggregates(child.getAttributes()) && 0 == child.getGroupBy().size();
    boolean noNestedSelect = !hasNestedSelect(child.getAttributes());
    boolean hasGroupBy = child.getGroupBy() != null && child.getGroupBy().size() > 0;
    boolean notInCorrelatedSubquery = scope == null;
    // True when the child has no joins and either aggregates or does not select exactly one
    // column; so a child without joins passes only with one non-aggregate column.
    boolean hasDerivedWithMultipleColumns = child.getJoins().size() == 0 && (!(child.getJoins().size() == 0) || child.isAggregate() || child.getAttributes().size() != 1);
    boolean tryAllOutersAndInners = false;
    boolean hasAttributes = true;
    // Fails only when both parent and child carry a limit or an offset.
    boolean hasLimits = (parent.getRowOffset() == null && parent.getRowLimit() == null) || (child.getRowOffset() == null && child.getRowLimit() == null);
    boolean isDistinct = child.isDistinct();
    // Holds when the child has a real FROM table rather than the placeholder, or when the parent
    // is plain, without joins and with an empty WHERE.
    boolean hasSingleTable = (child.getFromTable() != null && !ConfigUtils.equalsIgnoreCase("NO_TABLE_QUERY_TABLE", child.getTableName())) || (parentHasNoJoins && parentPlain && isParentWhereEmpty);
    boolean hasOnlyOneTableInFrom = true;

    if(child instanceof SelectStatement)
    {
      hasOnlyOneTableInFrom = child.getFromTables().size() <= 1;
    }

    // try parent query against subquery
    if(parentPlain && childPlain)
    {
      // Both sides plain passes; when only the parent is plain, it also needs no joins and an
      // empty WHERE; when only the child is plain, it passes; when neither is plain, it fails.
      tryAllOutersAndInners = true;
    }
    else if(parentPlain) 
    {
      if(parentHasNoJoins && isParentWhereEmpty) 
      {
        tryAllOutersAndInners = true;
      }
    } 
    else if(childPlain)
    {
      tryAllOutersAndInners = true;
    }
    
    // ORDER BY on both parent and child is refused, since merging would append the child's order
    // after the parent's.
    if(parent.getOrderBy() != null && parent.getOrderBy().size() != 0)
    {
      if(child.getOrderBy() == null || child.getOrderBy().size() == 0) {} 
      else {
        hasAttributes = false;
      }
    }
    
    boolean isNotCompound = !((QueryStatement) child instanceof CompoundQuery);
    
    if(isNotCompound && 
          canNormalize(parent, child, parentPlain) && 
          isSelect && 
          eitherHasNoJoins &&
          tryAllOutersAndInners && 
          hasLimits && 
          hasOnlyOneTableInFrom && 
          !isDistinct && 
          !hasDerivedWithMultipleColumns &&
          hasSingleTable && 
          !hasOuterJoins && 
          noNestedSelect && 
          hasAttributes && 
          !hasGroupBy && 
          notInCorrelatedSubquery)
    {
      // all checks passed
    } else {
      // The message carries the parent statement's text so the refused query can be identified.
      throw ErrorFactory.create(new ErrorMessage.Builder()
                .severity(0)
                .source(ErrorSource.SQL)
                .message("Normalization is not supported for the SQL statement '{0}'.", new Object[]{parent.toString()})
                .property("exception.code", "Normalization No Support Exception")
                .build());
    }
  }

  /**
   * True when any select item is a function call that carries a subquery.
   */
  private static boolean hasNestedSelect(ObjectList<AttributeRef> items)
  {
    for(AttributeRef selectColumn : items) 
    {
      if(selectColumn instanceof FunctionCall)
      {
        FunctionCall column = ((FunctionCall)selectColumn);
        if(column.getSubquery() != null) return true;
      }
    }

    return false;
  }

  /**
   * True when a select item refers by name to the alias of another select item that is a derived
   * column, as in SELECT a + 1 AS x, x * 2.
   */
  private static boolean hasAliasedColumnReference(ObjectList<AttributeRef> items)
  {
    ArrayList<String> aliases = new ArrayList<String>();

    for(AttributeRef selectColumn : items) 
    {
      if (selectColumn.isDerived())
        aliases.add(selectColumn.getAlias());
    }

    for(AttributeRef selectColumn : items)
    {
      if(referencesAlias(aliases, selectColumn))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Searches function operands and both sides of binary and comparison conditions; other node
   * types never match.
   */
  private static boolean referencesAlias(ArrayList<String> aliases, Condition condition)
  {
    if(condition instanceof FunctionCall)
    {
      FunctionCall call = (FunctionCall)condition;
      for(Condition cond : call.getOperands())
      {
        if(referencesAlias(aliases, cond)) 
        {
          return true;
        }
      }
    }
    else if(condition instanceof BinaryCondition)
    {
      BinaryCondition binCondition = (BinaryCondition)condition;
      if(referencesAlias(aliases, binCondition.getLeft())) {
          return true;
      }      
      if(referencesAlias(aliases, binCondition.getRight())) {
          return true;
      }      
    }
    else if(condition instanceof ComparisonCondition)
    {
      ComparisonCondition binCondition = (ComparisonCondition)condition;
      if(referencesAlias(aliases, binCondition.getLeft())) {
          return true;
      }      
      if(referencesAlias(aliases, binCondition.getRight())) {
          return true;
      }      
    }
    else if(condition instanceof AttributeOperand)
    {
        AttributeOperand attrib = (AttributeOperand)condition;

        // A derived column is not itself a reference to an alias; only plain attributes are
        // compared with the aliases, ignoring case.
        if(attrib.isDerived()) return false;

        for (String alias : aliases)
        {
            if (ConfigUtils.equalsIgnoreCase(alias, attrib.getAlias()))
                return true;
        }
    }

  return false;
  }

  /**
   * Working copy of the outer query's clauses that mergeScope changes and visit writes back at the
   * end.
   */
  static class QueryState 
  {
    public ObjectList<AttributeRef> columns;
    public ConditionExpression where;
    public ConditionExpression having;
    public ObjectList<Condition> groupColumns;
    public ObjectList<ProjectionItem> orderColumns;
    public Condition rowLimit;
    public Condition rowOffset;

    public static QueryState fromQuery(SelectStatement query)
    {
      QueryState state = new QueryState();
      state.columns = query.getAttributes();
      state.where = query.getWhere();
      state.having = query.getHaving();
      state.groupColumns = query.getGroupBy();
      state.orderColumns = query.getOrderBy();
      state.rowLimit = query.getRowLimit();
      state.rowOffset = query.getRowOffset();
      return state;
    }
  }
}
