/*
 * Rewrite rule in the DistinctLimitNormalizer phase that, for queries isApplicable accepts, runs a
 * NestedQueryRewriter over the query as a SelectStatement, sharing this rule's error list.
 */
package ElroTra;

import java.util.List;

public class DistinctLimitHandler extends RewriteRule {
    public DistinctLimitHandler(MetadataProvider metadata, List<Exception> errors) {
        super(RewritePhase.DistinctLimitNormalizer, metadata, errors);
    }

    @Override
    public void apply(QueryRequest query, Scope scope) {
        NestedQueryRewriter rewriter = new NestedQueryRewriter(null, errors);
        rewriter.run((SelectStatement)query, context, scope);
    }

    @Override
    protected boolean accepts(QueryRequest query) {
        return isApplicable(query);
    }
}
