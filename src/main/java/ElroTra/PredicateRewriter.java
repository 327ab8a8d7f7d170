/*
 * Rewrites queries so that parameter markers and BinaryPairNode values are replaced with what
 * ValueExtractor produces. The rewrite covers select columns, operands and, through recursion,
 * join tables and join predicates. containsPlaceholder and containsPlaceholderPredicate call each
 * other to search expression trees. rewriteColumn also moves a NEGATE out of MIN, MAX, SUM and
 * AVG, swapping MIN and MAX.
 */
package ElroTra;

class PredicateRewriter extends StatementRewriter {

    @Override
    protected FromItem rewriteTable(FromItem table) throws Exception {
        ObjectList select = table.getColumns();
        QueryStatement source = table.getSource();
        JoinClause join = table.getJoin();

        boolean modified = false;
        QueryStatement newSource = source;
        JoinClause newJoin = join;

        // Each select column is replaced in place in the table's own list, and every entry must be
        // an AttributeRef.
        if (select != null) {
            PredicateRewriter rewriter = new PredicateRewriter();
            for (int i = 0; i < select.size(); i++) select.set(i, rewriter.rewriteColumn((AttributeRef) select.get(i)));
        }

        if (source != null) {
            // The sub-query is prepared by its own rewriter instance.
            new PredicateRewriter().prepare(new ExecuteRequest(source));
            if (newSource != source)
                modified = true;
        }

        if (join != null) {
            FromItem joinedTable = rewriteTable(join.getQuery());
            ConditionExpression newCondition = join.getPredicate() == null ? null : rewriteCondition(join.getPredicate());

            // rewriteTable returns the table it was given, so a new JoinClause is built only when
            // rewriteCondition returns a different predicate object.
            if (joinedTable != join.getQuery() || newCondition != join.getPredicate()) {
                modified = true;
                newJoin = new JoinClause(join.getJoinType(), joinedTable, newCondition, join.isNatural(), join.isLateral());
            }
        }

        if (modified) {
            table.setJoin(newJoin);
        }

        return table;
    }

    /**
     * True for a marker or BinaryPairNode itself, or for a function whose non-null operands
     * contain one at any depth. For example, f(1, g(?)) is true. Other expression types give
     * false.
     */
    private static boolean containsPlaceholder(Condition expr) {
        boolean answer = false;

        if (expr instanceof ParameterMarker || expr instanceof BinaryPairNode)
            answer = true;
        else if (expr instanceof FunctionCall) {
            ObjectList<Condition> opds = ((FunctionCall) expr).getOperands();

            for (Condition opd : opds) {
                if (opd == null)
                    continue;

                answer = containsPlaceholder(opd);

                if (answer)
                    break;
            }
        }
        else if (expr instanceof ConditionExpression)
                answer = containsPlaceholderPredicate((ConditionExpression) expr);

        return answer;
    }

    private static boolean containsPlaceholderPredicate(ConditionExpression p) {
        boolean answer = false;

        // For a comparison, either side may hold the placeholder.
        if (p instanceof ComparisonCondition) {
            ComparisonCondition cp = (ComparisonCondition) p;
            Condition opd1 = cp.getLeft();
            Condition opd2 = cp.getRight();

            if (containsPlaceholder(opd1) || containsPlaceholder(opd2))
                answer = true;
        }
        else if (p instanceof BinaryCondition) {
            // For a binary condition, each side is searched only if it is a ConditionExpression or
            // a FunctionCall; any other predicate type gives false.
            BinaryCondition bp = (BinaryCondition) p;

            if (bp.getLeft() instanceof ConditionExpression)
                answer = containsPlaceholderPredicate((ConditionExpression) bp.getLeft());

            if (!answer && bp.getLeft() instanceof FunctionCall)
                answer = containsPlaceholder(bp.getLeft());

            if (!answer && bp.getRight() instanceof ConditionExpression)
                answer = containsPlaceholderPredicate((ConditionExpression) bp.getRight());

            if (!answer && bp.getRight() instanceof FunctionCall)
                answer = containsPlaceholder(bp.getRight());
        }

        return answer;
    }

    @Override
    protected AttributeRef rewriteColumn(AttributeRef expr) throws Exception {
        // The cases are tried in order. If the column itself contains a placeholder, the whole
        // column is replaced. If only its operand does, the extracted value is wrapped in a
        // ListValue that keeps the column name.
        if (containsPlaceholder(expr)) {
            ValueExtractor extractor = new ValueExtractor();
            extractor.extract(expr);
            expr = (AttributeRef) extractor.getResult();
        }
        else if (expr.getOperand() != null && containsPlaceholder(expr.getOperand())) {
            ValueExtractor extractor = new ValueExtractor();
            extractor.extract(expr.getOperand());
            expr = new ListValue(expr.getName(), extractor.getResult());
        }
        else if (SelectAnalyzer.isAggregate(expr)) {
            FunctionCall aggregate = (FunctionCall) expr;

            // Only aggregates with exactly one operand, which is itself a function call, are
            // rewritten here; other aggregates are returned unchanged.
            if (1 == aggregate.getOperands().size() && (aggregate.getOperands().get(0) instanceof FunctionCall)) {
                FunctionCall inner = (FunctionCall) aggregate.getOperands().get(0);

                // Move a inner out of MIN/MAX, swapping the two.
                if (ConfigUtils.equalsIgnoreCase("NEGATE", inner.getName()) && ConfigUtils.contains(new String[] { "MIN", "MAX", "SUM", "AVG" }, aggregate.getName(), true)) {
                    // For example, MIN(NEGATE(a)) becomes NEGATE(MAX(a)) and MAX(NEGATE(a))
                    // becomes NEGATE(MIN(a)); SUM and AVG keep their name and just lose the inner
                    // NEGATE.
                    Condition negated = inner.getOperands().get(0);
                    FunctionCall rewritten = aggregate;

                    if (ConfigUtils.equalsIgnoreCase("MIN", aggregate.getName())) {
                        // The new call reuses the aggregate's operand list, so setting index 0
                        // also changes the original aggregate.
                        rewritten = new FunctionCall("MAX", aggregate.getText(), aggregate.getOperands());
                        rewritten.getOperands().set(0, negated);
                    }
                    else if (ConfigUtils.equalsIgnoreCase("MAX", aggregate.getName())) {
                        rewritten = new FunctionCall("MIN", aggregate.getText(), aggregate.getOperands());
                        rewritten.getOperands().set(0, negated);
                    }
                    else {
                        rewritten = aggregate;
                        rewritten.getOperands().set(0, negated);
                    }

                    // The inner function's operand list is reused as the operand list of the outer
                    // NEGATE, now holding the rewritten aggregate.
                    inner.getOperands().set(0, rewritten);
                    return new FunctionCall("NEGATE", rewritten.getText(), inner.getOperands());
                }

                // A single-function-operand aggregate that is not a NEGATE pattern goes to the
                // base rewrite.
                return super.rewriteColumn(expr);
            }
        }

        return expr;
    }

    @Override
    protected Condition rewriteOperand(Condition expr) throws Exception {
        // A BinaryPairNode operand is replaced by its extracted value; every other operand goes to
        // the base class.
        if (expr instanceof BinaryPairNode) {
            ValueExtractor extractor = new ValueExtractor();
            extractor.extract(expr);
            return extractor.getResult();
        }

        return super.rewriteOperand(expr);
    }
}
