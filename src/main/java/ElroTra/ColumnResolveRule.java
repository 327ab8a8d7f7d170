package ElroTra;

/**
 * Rule that resolves attribute operands against the items of the select query
 */
final class ColumnResolveRule implements ConditionVisitor {

    private final SelectQuery me;

    private ColumnRewriter rewriter;

    public ColumnResolveRule(SelectQuery me) {
        this.me = me;
    }

    @Override
    public boolean matches(Condition cond, Condition parent) {
        if (cond instanceof LiteralValue && parent instanceof QueryBlock) {
            if (ConfigUtils.equalsIgnoreCase("COUNT", ((QueryBlock) parent).getFunctionName())) {
                return false;
            }
        }

        return cond instanceof AttributeOperand;
    }

    @Override
    public Condition rewrite(Condition cond, Condition parent) {
        if (me.getSelect().getGroups().size() > 0 || me.getSelect().hasAggregates()) {
            return cond;
        }

        AttributeOperand d = (AttributeOperand) cond;
        String table = me.getTableName();
        if (parent != null) {
            return new ExpressionBuilder().operand(d).qualifier(SelectQuery.tableRef(table).toExpression()).build();
        }

        // find attribute
        for (AttributeRef r : me.getSelect().getItems()) {
            if (ConfigUtils.equalsIgnoreCase(d.getName(), r.getName())) {
                if (r instanceof QueryBlock) {
                    if (rewriter == null) {
                        rewriter = new ColumnRewriter(me);
                    }
                    return ConditionUtil.transform(d, parent, rewriter);
                } else {
                    return new ExpressionBuilder().operand(r).qualifier(SelectQuery.tableRef(table).toExpression()).build();
                }
            }
        }

        return new ExpressionBuilder().operand(d).qualifier(SelectQuery.tableRef(table).toExpression()).build();
    }
}
