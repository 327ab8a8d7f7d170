/*
 * Rewrites attribute operands in a condition tree so they point at the derived FROM item's alias.
 * matches chooses the operands to rewrite. rewrite turns each one into a column reference
 * qualified by that alias, and uses the select-list item of the same name when that item is not a
 * function call.
 */
package ElroTra;

/**
 * Rule that resolves attribute operands against the items of the select query
 */
final class ColumnResolveRule implements ConditionVisitor {

    private final FromItem derived;

    private ColumnRewriter rewriter;

    public ColumnResolveRule(FromItem derived) {
        this.derived = derived;
    }

    @Override
    public boolean matches(Condition cond, Condition parent) {
        if (cond instanceof LiteralValue && parent instanceof FunctionCall) {
            // A literal inside COUNT, such as the 1 in COUNT(1), is skipped here; any other
            // literal fails the final instanceof check anyway.
            if (ConfigUtils.equalsIgnoreCase("COUNT", ((FunctionCall) parent).getFunctionName())) {
                return false;
            }
        }

        return cond instanceof AttributeOperand;
    }

    @Override
    public Condition rewrite(Condition cond, Condition parent) {
        if (derived.getQuery().getGroupBy().size() > 0 || derived.getQuery().isAggregate()) {
            return cond;
        }

        AttributeOperand column = (AttributeOperand) cond;
        String table = derived.getAlias();
        // When there is a parent, the operand is only qualified by the alias, and the select list
        // is not searched.
        if (parent != null) {
            return new ColumnReferenceBuilder().expression(column).table(FromItem.fromTable(table).build()).build();
        }

        // find attribute
        for (AttributeRef r : derived.getQuery().getAttributes()) {
            if (ConfigUtils.equalsIgnoreCase(column.getName(), r.getName())) {
                if (r instanceof FunctionCall) {
                    // The rewriter is built on the first match against a function and then reused
                    // by later rewrites.
                    if (rewriter == null) {
                        rewriter = new ColumnRewriter(derived);
                    }
                    return ConditionUtil.transform(column, parent, rewriter);
                } else {
                    return new ColumnReferenceBuilder().expression(r).table(FromItem.fromTable(table).build()).build();
                }
            }
        }

        return new ColumnReferenceBuilder().expression(column).table(FromItem.fromTable(table).build()).build();
    }
}
