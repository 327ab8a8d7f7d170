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
        if (cond instanceof LiteralValue && parent instanceof FunctionCall) {
            if (ConfigUtils.equalsIgnoreCase("COUNT", ((FunctionCall) parent).getFunctionName())) {
                return false;
            }
        }

        return cond instanceof AttributeOperand;
    }

    @Override
    public Condition rewrite(Condition cond, Condition parent) {
        if (me.getQuery().getGroupBy().size() > 0 || me.getQuery().isAggregate()) {
            return cond;
        }

        AttributeOperand d = (AttributeOperand) cond;
        String table = me.getAlias();
        if (parent != null) {
            return new ColumnReferenceBuilder().expression(d).table(SelectQuery.fromTable(table).build()).build();
        }

        // find attribute
        for (AttributeRef r : me.getQuery().getAttributes()) {
            if (ConfigUtils.equalsIgnoreCase(d.getName(), r.getName())) {
                if (r instanceof FunctionCall) {
                    if (rewriter == null) {
                        rewriter = new ColumnRewriter(me);
                    }
                    return ConditionUtil.transform(d, parent, rewriter);
                } else {
                    return new ColumnReferenceBuilder().expression(r).table(SelectQuery.fromTable(table).build()).build();
                }
            }
        }

        return new ColumnReferenceBuilder().expression(d).table(SelectQuery.fromTable(table).build()).build();
    }
}
