package ElroTra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ColumnAliasRewriter extends QueryRewriter {
    public ColumnAliasRewriter(QueryRewriter parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void rewrite(QueryNode query, QueryContext context, RewriteScope scope) throws Exception {
        if (query instanceof SetOperation) {
            rewrite(((SetOperation)query).getLeft(), context, scope);
            rewrite(((SetOperation)query).getRight(), context, scope);
        } else {
            (new SubqueryVisitor(this, this.errors, context, scope)).visit(query);
            SelectStatement select = (SelectStatement)query;
            if (select.getFromTable() == null) {
                return;
            }

            if (select.isDistinct() && SelectAnalyzer.needsDerivedTable(select.getColumns())) {
                // order by expressions must be expressible through the select columns
                SqlList orderBy = select.getOrderBy();
                if (orderBy != null && orderBy.size() > 0) {
                    orderBy = (SqlList)orderBy.clone();
                    ColumnReplacer replacer = new ColumnReplacer();
                    replacer.setColumns(select.getColumns());

                    for(int i = 0; i < orderBy.size(); ++i) {
                        OrderItem item = (OrderItem)orderBy.get(i);
                        SqlExpression expression = item.getExpression();
                        if (!replacer.canReplace(expression, null)) {
                            return;
                        }

                        SqlExpression replaced = replacer.replace(expression, null);
                        if (replaced != expression) {
                            orderBy.set(i, new OrderItem(replaced, item.getDirection(), item.getNullsOrder(), item.getCollation()));
                        }
                    }

                    select.setOrderBy(orderBy);
                }

                // move the columns into an inner query and group the outer one by their names
                SqlList references = new SqlList();
                SqlList innerColumns = new SqlList();
                Iterator columnIterator = select.getColumns().iterator();

                while(columnIterator.hasNext()) {
                    SqlColumn column = (SqlColumn)columnIterator.next();
                    innerColumns.add(column);
                    references.add(new ColumnReference(column.getName()));
                }

                SqlList groupBy = new SqlList();

                SqlColumn reference;
                for(Iterator referenceIterator = references.iterator(); referenceIterator.hasNext(); groupBy.add(reference)) {
                    reference = (SqlColumn)referenceIterator.next();
                }

                DerivedTable derived = DerivedTable.from(new SelectStatement(innerColumns, select.getTopClause(), select.getIntoClause(), new SqlList(), select.getGroupBy(), select.getHaving(), select.getFromTable(), select.getWhere(), select.getConnectBy(), null, null, false, select.getOptions())).withAlias(select.getFromTable().getAlias()).build();
                select.setColumns(references);
                select.setGroupBy(groupBy, select.getHaving());
                select.setFromTable(derived);
                select.setDistinct(false);
                select.setWhere((SqlCondition) null);
                select.setConnectBy((SqlCondition) null);
            } else if (select.isDistinct() && 0 == select.getGroupBy().size() && !SelectAnalyzer.hasAggregates(select.getColumns())) {
                // turn the distinct into a group by over all columns
                SqlList groupBy = select.getGroupBy();
                Iterator columnIterator = select.getColumns().iterator();

                while(columnIterator.hasNext()) {
                    SqlColumn column = (SqlColumn)columnIterator.next();
                    if (column.isComputed()) {
                        groupBy.add(new ColumnReference(column.getName()));
                    } else {
                        groupBy.add(column);
                    }
                }

                select.setDistinct(false);
                select.setGroupBy(groupBy, select.getHaving());
            }

        }
    }

    class ColumnReplacer implements ConditionVisitor {
        private SqlList<SqlColumn> attributes;
        private ArrayList<String> names;
        private ExpressionFormatter formatter;

        public ColumnReplacer() {
            try {
                this.formatter = ExpressionFormatter.getInstance();
            } catch (Exception e) {
            }

        }

        public void setColumns(SqlList<SqlColumn> columns) {
            this.attributes = columns;
            this.names = new ArrayList();
            Iterator iterator = columns.iterator();

            while(iterator.hasNext()) {
                boolean added = false;
                SqlColumn column = (SqlColumn)iterator.next();

                try {
                    if (this.formatter != null && column instanceof ExpressionColumn) {
                        this.names.add(this.formatter.format(column));
                        added = true;
                    }
                } catch (Exception e) {
                }

                if (!added) {
                    this.names.add((String)null);
                }
            }

        }

        @Override
        public boolean canReplace(SqlExpression expression, SqlExpression other) {
            String formatted;
            if (this.formatter != null && expression instanceof SqlColumn) {
                if (expression instanceof ColumnReference) {
                    ColumnReference reference = (ColumnReference)expression;

                    for(int i = 0; i < this.attributes.size(); ++i) {
                        SqlColumn column = (SqlColumn)this.attributes.get(i);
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

                for(int i = 0; i < this.attributes.size(); ++i) {
                    String name = (String)this.names.get(i);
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
        public SqlExpression replace(SqlExpression expression, SqlExpression other) {
            if (this.formatter != null && expression instanceof SqlColumn) {
                String formatted;
                try {
                    formatted = this.formatter.format(expression);
                } catch (Exception e) {
                    return expression;
                }

                for(int i = 0; i < this.attributes.size(); ++i) {
                    SqlColumn column = (SqlColumn)this.attributes.get(i);
                    String name = (String)this.names.get(i);
                    if (!ConfigUtils.isEmpty(name) && formatted.equals(name)) {
                        return new ColumnReference(column.getName());
                    }
                }

                return expression;
            } else {
                return expression;
            }
        }
    }
}
