/*
 * Starts from a copy of the select list, then walks the condition tree recursively. It descends
 * into binary, comparison and function-call nodes, adds each attribute operand it reaches, and
 * ignores any other node.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the columns a statement refers to: its select list and the columns
 * of its condition.
 */
public class QueryAnalyzer {
	public static List<AttributeRef> getReferencedAttributes(QueryRequest query) {
		// The copy means adding condition columns leaves the query's own attribute list unchanged.
		List<AttributeRef> found = new ArrayList<AttributeRef>(query.getAttributes());
		collect(query.getCondition(), found);
		return found;
	}

	private static void collect(Condition condition, List<AttributeRef> found) {
		if (condition instanceof BinaryCondition) {
			collect(((BinaryCondition) condition).getLeft(), found);
			collect(((BinaryCondition) condition).getRight(), found);
		} else if (condition instanceof ComparisonCondition) {
			collect(((ComparisonCondition) condition).getLeft(), found);
			collect(((ComparisonCondition) condition).getRight(), found);
		} else if (condition instanceof FunctionCall) {
			for (Condition argument : ((FunctionCall) condition).getArguments())
				collect(argument, found);
		} else if (condition instanceof AttributeOperand) {
			// Duplicates are kept, so a column that is both selected and tested appears twice.
			found.add((AttributeRef) condition);
		}
	}
}
