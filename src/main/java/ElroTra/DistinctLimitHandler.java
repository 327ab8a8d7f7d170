package ElroTra;

import java.util.List;

public class DistinctLimitHandler extends NormalizerRule {
    public DistinctLimitHandler(MetadataProvider metadata, List<Exception> errors) {
        super(NormalizerType.DistinctLimitNormalizer, metadata, errors);
    }

    @Override
    public void apply(QueryRequest query, Scope scope) {
        NestedQueryRewriter rewriter = new NestedQueryRewriter(null, errors);
        rewriter.rewrite((SelectStatement)query, metadata, scope);
    }

    @Override
    protected boolean accepts(QueryRequest query) {
        return isCandidate(query);
    }
}
