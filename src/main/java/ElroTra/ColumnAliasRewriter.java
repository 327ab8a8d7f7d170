/*
 * Rewrites SELECT DISTINCT queries into GROUP BY forms, walking both sides of compound queries and
 * running subquery visitation first. When the select list needs a derived table, the columns move
 * into an inner query over the original FROM, WHERE, GROUP BY and HAVING, and the outer query
 * groups by the column names. Before that, ORDER BY items are rewritten to refer to select columns
 * by name; if any item cannot be matched, the select is left as it was. Otherwise, a distinct
 * query with no GROUP BY and no aggregates simply groups by every select column. ColumnReplacer
 * does the ORDER BY matching by comparing formatted expression text.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ColumnAliasRewriter extends NodeVisitor {
    public ColumnAliasRewriter(NodeVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(QueryRequest query, MetadataProvider context, Scope scope) throws Exception {
        if (query instanceof CompoundQuery) {
            visit(((CompoundQuery)query).getLeft(), context, scope);
            visit(((CompoundQuery)query).getRight(), context, scope);
        } else {
            (new SubqueryVisitor(this, this.errors, context, scope)).visit(query);
            SelectStatement select = (SelectStatement)query;
            // Without a FROM table there is nothing to group, so the select is kept as it is.
            if (select.getFromTable() == null) {
                return;
            }

            if (select.isDistinct() && SelectAnalyzer.needsDerivedTable(select.getColumns())) {
                // order by expressions must be expressible through the select columns
                ObjectList orderBy = select.getOrderBy();
                if (orderBy != null && orderBy.size() > 0) {
                    // Works on a clone so that the early return below leaves the query's own ORDER
                    // BY untouched.
                    orderBy = orderBy.clone();
                    ColumnReplacer replacer = new ColumnReplacer();
                    replacer.setColumns(select.getColumns());

                    for(int i = 0; i < orderBy.size(); ++i) {
                        ProjectionItem item = (ProjectionItem)orderBy.get(i);
                        Condition expression = item.getExpression();
                        // A single ORDER BY item that cannot be tied to a select column aborts the
                        // whole rewrite.
                        if (!replacer.matches(expression, null)) {
                            return;
                        }

                        Condition replaced = replacer.rewrite(expression, null);
                        // Identity check: rewrite returns the same object when nothing matched, so
                        // only changed items are replaced, keeping their alias, sort order and
                        // hidden flag.
                        if (replaced != expression) {
                            orderBy.set(i, new ProjectionItem(replaced, item.getAlias(), item.getSortOrder(), item.isHidden()));
                        }
                    }

                    select.setOrderBy(orderBy);
                }

                // move the columns into an inner query and group the outer one by their names
                ObjectList references = new ObjectList();
                ObjectList innerColumns = new ObjectList();
                Iterator columnIterator = select.getColumns().iterator();

                while(columnIterator.hasNext()) {
                    AttributeRef column = (AttributeRef)columnIterator.next();
                    innerColumns.add(column);
                    // The outer query refers to each inner column by its name only.
                    references.add(new AttributeOperand(column.getName()));
                }

                ObjectList groupBy = new ObjectList();

                AttributeRef reference;
                // Every name reference also becomes a grouping key, and grouping by all output
                // columns yields the distinct rows.
                for(Iterator referenceIterator = references.iterator(); referenceIterator.hasNext(); groupBy.add(reference)) {
                    reference = (AttributeRef)referenceIterator.next();
                }

                // The inner query keeps the original grouping, having, from and where, is not
                // distinct, and takes the alias of the original FROM table.
                FromItem derived = FromItem.of(new SelectStatement(innerColumns, null, new ObjectList(), select.getGroupBy(), select.getHaving(), select.getFromTable(), select.getWhere(), false)).alias(select.getFromTable().getAlias()).build();
                select.setColumns(references);
                select.setGroupBy(groupBy, null);
                select.setFrom(derived);
                select.setDistinct(false);
                // The filter now lives in the inner query, so the outer WHERE is cleared.
                select.setWhere(null);
            } else if (select.isDistinct() && 0 == select.getGroupBy().size() && !SelectAnalyzer.hasAggregates(select.getColumns())) {
                // turn the distinct into a group by over all columns
                ObjectList groupBy = select.getGroupBy();
                Iterator columnIterator = select.getColumns().iterator();

                while(columnIterator.hasNext()) {
                    AttributeRef column = (AttributeRef)columnIterator.next();
                    // Computed columns are grouped through a reference to their name rather than
                    // through the column itself.
                    if (column.isComputed()) {
                        groupBy.add(new AttributeOperand(column.getName()));
                    } else {
                        groupBy.add(column);
                    }
                }

                select.setDistinct(false);
                // The existing HAVING is kept along with the extended grouping.
                select.setGroupBy(groupBy, select.getHaving());
            }

        }
    }

    /**
     * Matches ORDER BY expressions against the select list and replaces them with a name reference
     * to the matching column. setColumns must run before matches or rewrite, because both index
     * the two parallel lists it fills.
     */
    class ColumnReplacer implements ConditionVisitor {
        private ObjectList<AttributeRef> attributes;
        private ArrayList<String> names;
        /**
         * Stays null if QueryWriter.getInstance throws; then matches always returns false and
         * rewrite returns its input.
         */
        private QueryWriter formatter;

        public ColumnReplacer() {
            try {
                this.formatter = QueryWriter.getInstance();
            } catch (Exception e) {
            }

        }

        public void setColumns(ObjectList<AttributeRef> columns) {
            this.attributes = columns;
            // names runs parallel to attributes: entry i holds the formatted text of column i, or
            // null when that column is not a ListValue or formatting fails.
            this.names = new ArrayList();
            Iterator iterator = columns.iterator();

            while(iterator.hasNext()) {
                boolean added = false;
                AttributeRef column = (AttributeRef)iterator.next();

                try {
                    if (this.formatter != null && column instanceof ListValue) {
                        this.names.add(this.formatter.format(column));
                        added = true;
                    }
                } catch (Exception e) {
                }

                if (!added) {
                    this.names.add(null);
                }
            }

        }

        @Override
        public boolean matches(Condition expression, Condition parent) {
            String formatted;
            if (this.formatter != null && expression instanceof AttributeRef) {
                // A plain name reference matches any select column with that name, ignoring case,
                // without any formatting.
                if (expression instanceof AttributeOperand) {
                    AttributeOperand reference = (AttributeOperand)expression;

                    for(int i = 0; i < this.attributes.size(); ++i) {
                        AttributeRef column = this.attributes.get(i);
                        if (ConfigUtils.equalsIgnoreCase(reference.getName(), column.getName())) {
                            return true;
                        }
                    }
                }

                try {
                    formatted = this.formatter.format(expression);
                } catch (Exception e) {
                    return false;
                }

                // Otherwise the expression's formatted text must equal a formatted select column
                // exactly; null names never match.
                for(int i = 0; i < this.attributes.size(); ++i) {
                    String name = this.names.get(i);
                    if (!ConfigUtils.isEmpty(name) && formatted.equals(name)) {
                        return true;
                    }
                }

                return false;
            } else {
                return false;
            }
        }

        @Override
        public Condition rewrite(Condition expression, Condition parent) {
            if (this.formatter != null && expression instanceof AttributeRef) {
                String formatted;
                try {
                    // If formatting fails, the expression is returned unchanged.
                    formatted = this.formatter.format(expression);
                } catch (Exception e) {
                    return expression;
                }

                for(int i = 0; i < this.attributes.size(); ++i) {
                    AttributeRef column = this.attributes.get(i);
                    String name = this.names.get(i);
                    if (!ConfigUtils.isEmpty(name) && formatted.equals(name)) {
                        // Only formatted-text matches are replaced here, so an item accepted by
                        // matches through a name alone comes back as the same object and stays as
                        // it was.
                        return new AttributeOperand(column.getName());
                    }
                }

                return expression;
            } else {
                return expression;
            }
        }
    }
}
