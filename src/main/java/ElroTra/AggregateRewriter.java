/*
 * Simplifies the select lists of query statements in place. Compound queries are walked side by
 * side, and subqueries are handed to SubqueryVisitor first. A statement without a real table loses
 * its FROM, joins, WHERE, GROUP BY and ORDER BY. COUNT or COUNT_BIG over DISTINCT of a literal
 * becomes the number 1, while SUM and other counts stay as they are. Any other value function
 * whose first argument is a literal becomes that literal, under the function's alias.
 */
package ElroTra;

import java.util.List;

class AggregateRewriter extends NodeVisitor {

    public AggregateRewriter(NodeVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(QueryRequest query, MetadataProvider context, Scope scope) throws Exception {
        // Any request that is not a QueryStatement is left untouched.
        if(query instanceof QueryStatement == false) { return; }
        if(query instanceof CompoundQuery) {
            // Both branches go through this same method, so nested compounds recurse down to their
            // select statements.
            visit(((CompoundQuery)query).getLeft(), context, scope);
            visit(((CompoundQuery)query).getRight(), context, scope);
        } else {
            SelectStatement selectStatement = (SelectStatement)query;
            new SubqueryVisitor(this, errors, context, scope).visit(selectStatement);
            // Statements without a queried table have these parts cleared.
            if(QueryUtil.isTableless(selectStatement) || ConfigUtils.equalsIgnoreCase("NO_TABLE_QUERY_TABLE",selectStatement.getTableName())) {
                selectStatement.setFrom(null);
                selectStatement.setJoins(new ObjectList<FromItem>());
                selectStatement.setWhere(null);
                // Only the grouping list is emptied; the existing HAVING is passed back as it was.
                selectStatement.setGroupBy(new ObjectList<Condition>(),selectStatement.getHaving());
                selectStatement.setOrderBy(new ObjectList<ProjectionItem>());
                return;
            }
            ObjectList items = selectStatement.getAttributes();
            for(int i = 0; i < items.size(); i++) {
                // Items are replaced by index, so the loop rewrites the list in place without
                // losing its position.
                AttributeRef expression = (AttributeRef) items.get(i);
                if(expression instanceof FunctionCall) {
                    FunctionCall functionCall = (FunctionCall)expression;
                    String name = functionCall.getName();
                    boolean keepFunction = false;
                    // SUM is left as it is.
                    if(ConfigUtils.equalsIgnoreCase("SUM", ConfigUtils.toUpper(name))) { keepFunction = true; }
                    ObjectList arguments = functionCall.getArguments();
                    // COUNT(DISTINCT literal) and COUNT_BIG(DISTINCT literal) become the number 1;
                    // any other COUNT or COUNT_BIG is left as it is.
                    if(ConfigUtils.equalsIgnoreCase("COUNT", ConfigUtils.toUpper(name)) || ConfigUtils.equalsIgnoreCase("COUNT_BIG", ConfigUtils.toUpper(name))) {
                        Condition countArgument =  (Condition)arguments.get(0);
                        if(countArgument instanceof  FunctionCall) {
                            FunctionCall countFunction = ((FunctionCall)countArgument);
                            // Example: COUNT(DISTINCT 7) AS n becomes the literal 1 named n, while
                            // COUNT(DISTINCT col) is kept.
                            if(ConfigUtils.equalsIgnoreCase("DISTINCT", countFunction.getName()) && countFunction.getArguments().get(0) instanceof LiteralOperand) {
                                TypedValue literal = new TypedValue(ValueType.NUMBER,"1");
                                items.set(i,new ListValue(functionCall.getAlias(), new LiteralOperand (literal)));
                                continue;
                            }
                        }
                        keepFunction = true;
                    }
                    // Other matching functions are replaced by their literal first argument.
                    if(!keepFunction && QueryUtil.isValueFunction(name) && arguments.size() > 0) {
                        if(arguments.get(0) instanceof LiteralOperand) {
                            items.set(i,new ListValue(functionCall.getAlias(), (LiteralOperand)arguments.get(0)));
                        }
                    }
                }
            }
        }
    }
}
