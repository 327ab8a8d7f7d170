package ElroTra;

import java.util.List;

class AggregateRewriter extends NodeVisitor {

    public AggregateRewriter(NodeVisitor pBaseRewriter, List<Exception> pExceptionCollector) {
        super(pBaseRewriter, pExceptionCollector);
    }

    @Override
    public void visit(QueryRequest pStatement, MetadataProvider pParameters, Scope pScope) throws Exception {
        if(pStatement instanceof QueryStatement == false) { return; }
        if(pStatement instanceof CompoundQuery) {
            visit(((CompoundQuery)pStatement).getLeft(), pParameters, pScope);
            visit(((CompoundQuery)pStatement).getRight(), pParameters, pScope);
        } else {
            SelectStatement selectStatement = (SelectStatement)pStatement;
            SubqueryVisitor rewriter = new SubqueryVisitor(this, errors, pParameters, pScope);
            rewriter.visit(selectStatement);
            // Statements without a queried table have these parts cleared.
            if(QueryUtil.isTableless(selectStatement) || ConfigUtils.equalsIgnoreCase("NO_TABLE_QUERY_TABLE",selectStatement.getTableName())) {
                selectStatement.setFrom((SelectQuery) null);
                selectStatement.setJoins(new ObjectList<SelectQuery>());
                selectStatement.setWhere((ConditionExpression) null);
                selectStatement.setGroupBy(new ObjectList<Condition>(),selectStatement.getHaving());
                selectStatement.setOrderBy(new ObjectList<ProjectionItem>());
                return;
            }
            ObjectList items = selectStatement.getAttributes();
            for(int i = 0; i < items.size(); i++) {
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
                            if(ConfigUtils.equalsIgnoreCase("DISTINCT", countFunction.getName()) && countFunction.getArguments().get(0) instanceof LiteralOperand) {
                                String value = "1";
                                TypedValue literal = new TypedValue(ValueType.NUMBER,value);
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
