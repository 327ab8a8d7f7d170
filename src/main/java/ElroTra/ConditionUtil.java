/*
 * Rebuilds and inspects query condition trees and join chains without changing the inputs.
 * transform walks a condition tree and asks a ConditionVisitor whether to replace each node. It
 * copies only the nodes on the path to a change, so untouched subtrees keep their identity and
 * callers can detect change with reference comparison. appendJoin and replaceSubtree work the same
 * way on the linked chain of FromItem joins. The remaining methods decide whether a filter joins
 * neighbouring from items purely on key attributes, split an AND chain into key equalities and
 * other conditions, and look for a from item's name in a scope chain.
 */
package ElroTra;

public final class ConditionUtil
{
	/**
	 * Joins two optional conditions with AND. A null side is dropped, so combining with null
	 * returns the other argument itself, and two nulls give null.
	 */
	public static Condition combineWithAnd(Condition cond1, Condition cond2)
	{
		if (cond1 != null && cond2 != null)
		{
			return new BinaryCondition(cond1, LogicalOperator.And, cond2);
		}
		else if (cond1 != null)
		{
			return cond1;
		}
		else
		{
			return cond2;
		}
	}

	/**
	 * Appends a join built from the given parts at the end of the join chain.
	 *
	 * @param right    item the new join brings in
	 * @param joinType join type of the new join
	 * @return a copy of from with the join appended
	 */
	public static FromItem appendJoin(FromItem from, FromItem right, JoinType joinType, boolean lateral, boolean natural, ConditionExpression condition)
	{
		// The join chain is a singly linked list: each FromItem holds at most one JoinClause,
		// whose query is the next item. Recursion walks to the last item and rebuilds every item
		// on the way back, so the input chain is left unchanged.
		FromItem result = from;
		if (from.getJoinClause() != null)
		{
			JoinClause join = from.getJoinClause();
			FromItem joined = join.getQuery();
			joined = appendJoin(joined, right, joinType, lateral, natural, condition);
			// The existing clause keeps its own attribute, condition and flags; only its query is
			// swapped for the rebuilt tail.
			join = new JoinClause(join.getAttribute(), joined, join.getCondition(), join.isNatural(), join.isLateral());
			result = FromItem.builder(from).join(join).build();
		}
		else
		{
			// The end of the chain is reached, so the new clause is attached here. For example,
			// appending C to A JOIN B gives A JOIN (B JOIN C), with A and B rebuilt as copies.
			JoinClause join = new JoinClause(joinType, right, condition, natural, lateral);
			result = FromItem.builder(from).join(join).build();
		}
		return result;
	}

	/**
	 * Swaps the first JoinClause in the chain that matches replaced for replacement and rebuilds
	 * the items above it. It returns from itself when from or replaced is null or when no clause
	 * matches.
	 */
	public static FromItem replaceSubtree(FromItem from, JoinClause replaced, JoinClause replacement)
	{
		if (null == from)
		{
			return from;
		}

		if (null == replaced)
		{
			return from;
		}

		// The match goes through equals rather than ==.
		if (replaced.equals(from.getJoinClause()))
		{
			return FromItem.builder(from).join(replacement).build();
		}
		if (from.getJoinClause() != null)
		{
			JoinClause join = from.getJoinClause();
			FromItem joined = join.getQuery();
			joined = replaceSubtree(joined, replaced, replacement);

			// The recursive call returns its argument unchanged when nothing below matched, so no
			// copy is made in that case.
			if (joined != join.getQuery())
			{
				return FromItem.builder(from).join(
						new JoinClause(join.getAttribute(), joined, join.getCondition(), join.isNatural(), join.isLateral())).build();
			}
		}
		return from;
	}

	/**
	 * Recursively traverses the condition tree and lets the visitor transform each condition.
	 */
	public static Condition transform(Condition condition, Condition parent, ConditionVisitor visitor)
	{
		// Let the visitor replace the whole subtree
		if (visitor.matches(condition, parent))
		{
			return visitor.rewrite(condition, parent);
		}

		// A binary node is rebuilt only if a child changed by reference. Otherwise the original
		// node is returned, so the caller's identity checks still see no change.
		if (condition instanceof BinaryCondition)
		{
			BinaryCondition bin = (BinaryCondition) condition;
			Condition left = bin.getLeft();
			Condition right = bin.getRight();
			// The node being visited, not its own parent, is passed as the children's parent, so
			// the visitor sees each child with its direct container.
			left = transform(left, condition, visitor);
			right = transform(right, condition, visitor);

			if (left != bin.getLeft() || right != bin.getRight())
			{
				return new BinaryCondition(left, bin.getOperator(), right);
			}

			return condition;
		}
		else if (condition instanceof LiteralCondition)
		{
			// Check if we could optimise by changing this value.
			if (visitor.matches(condition, parent))
			{
				return visitor.rewrite(condition, parent);
			}
		}
		else if (condition instanceof NegatedCondition)
		{
			NegatedCondition negated = (NegatedCondition) condition;
			Condition operand = negated.getOperand();
			Condition transformed = transform(operand, condition, visitor);
			if (transformed != operand)
			{
				return new NegatedCondition(transformed);
			}
			return condition;
		}
		else if (condition instanceof ComparisonCondition)
		{
			ComparisonCondition comparison = (ComparisonCondition) condition;
			Condition left = transform(comparison.getLeft(), condition, visitor);
			Condition right = transform(comparison.getRight(), condition, visitor);
			if (left != comparison.getLeft() || right != comparison.getRight())
			{
				return new ComparisonCondition(left, comparison.getOperator(), comparison.getQuantifier(), right);
			}
			return condition;
		}
		else if (condition instanceof FunctionCall)
		{
			// transformFunction copies the call only if one of its operands changed.
			return transformFunction((FunctionCall) condition, visitor);
		}
		else if (condition instanceof RangeCondition)
		{
			RangeCondition range = (RangeCondition) condition;
			// Only the range's pairs are transformed; the operand is kept as it is.
			Condition pairs = transformPair(range.getRange(), condition, visitor);
			if (pairs != range.getRange())
			{
				// transformPair returns either its input or a new BinaryPairNode, so this cast
				// holds.
				return new RangeCondition(range.getOperand(), (BinaryPairNode) pairs, range.isNegated());
			}
			return condition;
		}
		else if (condition instanceof BinaryPairNode)
		{
			return transformPair((BinaryPairNode) condition, parent, visitor);
		}
		else if (condition instanceof LiteralValue)
		{
			// Literal values, lists and any other node type are leaves here and come back
			// unchanged.
			return condition;
		}
		else if (condition instanceof ListValue)
		{
			return condition;
		}
		else if (condition instanceof ListValue)
		{
			return condition;
		}
		else
		{
			return condition;
		}

		return condition;
	}

	/**
	 * Transforms the function call by converting each of its operands.
	 */
	private static FunctionCall transformFunction(FunctionCall function,
			ConditionVisitor visitor)
	{
		// Every operand is transformed before the copy decision, so the visitor sees all operands
		// even after an earlier one changed.
		boolean modified = false;
		ObjectList<Condition> operands = new ObjectList<Condition>();
		for (Condition condition : function.getOperands())
		{
			Condition transformed = transform(condition, function, visitor);
			operands.add(transformed);
			if (transformed != condition)
			{
				modified = true;
			}
		}
		// If something has been modified, we need to make a copy of the existing node
		if (modified)
		{
			// The alias is copied by hand so that the rewritten call keeps its label.
			FunctionCall copy = new FunctionCall(function.getName(), function.getText(), operands);
			copy.alias = function.alias;
			return copy;
		}
		return function;
	}

	private static Condition transformPair(BinaryPairNode pair, Condition parent, ConditionVisitor visitor)
	{
		Condition left = pair.getLeft();
		Condition right = pair.getRight();
		left = transform(left, pair, visitor);
		right = transform(right, pair, visitor);

		if (left != pair.getLeft() || right != pair.getRight())
		{
			return new BinaryPairNode(pair.getOperator(), left, right);
		}
		return pair;
	}

	public static boolean isSatisfiedByPairs(ConditionExpression filter, ObjectList<FromItem> fromSpecList)
	{
		// Checks the adjacent pairs (0,1), (1,2) and so on, and stops at the first failure. For
		// example, three items give two pairs. With fewer than two items the loop never runs and
		// the result is true.
		boolean result = true;
		// Go over each pair and see if the filter is satisfied
		for (int i = 0; i + 1 < fromSpecList.size(); ++i)
		{
			result = matchesPair(filter, fromSpecList.get(i), fromSpecList.get(i + 1));
			if (!result)
			{
				// Every pair has to satisfy the filter
				break;
			}
		}
		return result;
	}

	/**
	 * @return true, if the filter is satisfied by the pair
	 */
	public static boolean matchesPair(ConditionExpression filter, FromItem fromLeft, FromItem fromRight)
	{
		// An AND succeeds if either side is a key-only condition that matches the pair on its own.
		// OR and other operators fall through to false.
		boolean filterSucceeded = false;
		if (filter instanceof BinaryCondition)
		{
			BinaryCondition logical = (BinaryCondition) filter;
			if (logical.getOperator() == LogicalOperator.And)
			{
				Condition left = logical.getLeft();
				Condition right = logical.getRight();
				if (left instanceof ConditionExpression && isKeyOnlyCondition((ConditionExpression) left))
				{
					filterSucceeded = matchesPair((ConditionExpression) left, fromLeft, fromRight);
				}
				// The right side is tried only when the left side did not match.
				if (!filterSucceeded && right instanceof ConditionExpression
						&& isKeyOnlyCondition((ConditionExpression) right))
				{
					filterSucceeded = matchesPair((ConditionExpression) right, fromLeft, fromRight);
				}
			}
		}
		else if (filter instanceof ComparisonCondition && isKeyOnlyCondition(filter))
		{
			// When both sides are documents, the comparison must name both key names. In the other
			// cases keyed items are accepted without checking which attributes are compared.
			if (QueryUtil.isDocument(fromLeft) && QueryUtil.isDocument(fromRight))
			{
				// Type: Document, Document
				filterSucceeded = matchesKeyNames((ComparisonCondition) filter,
						fromLeft.getKeyName(), fromRight.getKeyName());
			}
			else if (QueryUtil.isDocument(fromLeft))
			{
				// Type: Document, Relational
				if (fromRight.isKeyed())
				{
					filterSucceeded = true;
				}
			}
			else if (QueryUtil.isDocument(fromRight))
			{
				// Type: Relational, Document
				if (fromLeft.isKeyed())
				{
					filterSucceeded = true;
				}
			}
			else
			{
				// Type: Relational, Relational
				if (fromLeft.isKeyed() && fromRight.isKeyed())
				{
					filterSucceeded = true;
				}
			}
		}
		return filterSucceeded;
	}

	/**
	 * Accepts the comparison in either orientation, compared case-insensitively. Example: a.id =
	 * b.id with key names "b" and "a" fails the first test and passes the reversed one. Both
	 * operands are cast to AttributeRef, so any other operand type ends in ClassCastException.
	 */
	public static boolean matchesKeyNames(ComparisonCondition comparison, String keyNameLeft, String keyNameRight)
	{
		boolean filterSucceeded = false;
		AttributeRef field1 = (AttributeRef) comparison.getLeft();
		AttributeRef field2 = (AttributeRef) comparison.getRight();

		if (field1.getTable() != null && ConfigUtils.equalsIgnoreCase(keyNameLeft, field1.getTable().getName())
				&& field2.getTable() != null && ConfigUtils.equalsIgnoreCase(keyNameRight, field2.getTable().getName()))
		{
			filterSucceeded = true;
		}
		else if (field1.getTable() != null && field2.getTable() != null
				&& ConfigUtils.equalsIgnoreCase(keyNameLeft, field2.getTable().getName())
				&& ConfigUtils.equalsIgnoreCase(keyNameRight, field1.getTable().getName()))
		{
			filterSucceeded = true;
		}
		return filterSucceeded;
	}

	/**
	 * A comparison qualifies only when both sides are AttributeOperand. An OR counts as key-only
	 * without its children being checked. An AND needs both children to qualify, and any other
	 * expression type is accepted by default.
	 */
	public static boolean isKeyOnlyCondition(ConditionExpression filter)
	{
		boolean result = true;
		if (filter instanceof ComparisonCondition)
		{
			ComparisonCondition comparison = (ComparisonCondition) filter;
			Condition field1 = comparison.getLeft();
			Condition field2 = comparison.getRight();
			if (!(field1 instanceof AttributeOperand && field2 instanceof AttributeOperand))
			{
				result = false;
			}
		}
		else if (filter instanceof BinaryCondition)
		{
			BinaryCondition logical = (BinaryCondition) filter;
			if (LogicalOperator.Or == logical.getOperator())
			{
				result = true;
			}
			else
			{
				result = isKeyOnlyCondition((ConditionExpression) logical.getLeft());
				if (result)
				{
					result = isKeyOnlyCondition((ConditionExpression) logical.getRight());
				}
			}
		}
		return result;
	}

	/**
	 * Walks an AND tree, sending equality comparisons between two table-qualified attributes to
	 * keyConditions and every other expression to nonKeyConditions. It returns false as soon as
	 * any other logical operator appears.
	 */
	public static boolean splitConditions(Condition where, ObjectList<ComparisonCondition> keyConditions,
			ObjectList<ConditionExpression> nonKeyConditions)
	{
		if (where instanceof BinaryCondition)
		{
			BinaryCondition logical = (BinaryCondition) where;
			if (logical.getOperator() != LogicalOperator.And)
			{
				// Only AND conjunctions can be split
				keyConditions.clear();
				return false;
			}
			if (!splitConditions(logical.getLeft(), keyConditions, nonKeyConditions))
			{
				return false;
			}
			if (!splitConditions(logical.getRight(), keyConditions, nonKeyConditions))
			{
				return false;
			}
		}
		else if (where instanceof ComparisonCondition)
		{
			// Check if it is an equality comparison between two qualified attributes
			ComparisonCondition comparison = (ComparisonCondition) where;
			// For example, a.id = b.id goes to keyConditions. a.id > b.id (not EQUAL) and an
			// unqualified id = b.id both go to nonKeyConditions.
			if (comparison.getOperator() == ComparisonOperator.EQUAL
					&& comparison.getLeft() instanceof AttributeOperand
					&& ((AttributeOperand) comparison.getLeft()).getTable() != null
					&& comparison.getRight() instanceof AttributeOperand
					&& ((AttributeOperand) comparison.getRight()).getTable() != null)
			{
				keyConditions.add((ComparisonCondition) where);
			}
			else
			{
				nonKeyConditions.add((ComparisonCondition) where);
			}
		}
		else if (where instanceof ConditionExpression)
		{
			// A condition that is not a ConditionExpression is neither collected nor rejected.
			nonKeyConditions.add((ConditionExpression) where);
		}
		return true;
	}

	public static boolean matchesAnyPath(QueryRequest request, Scope currentScope) throws Exception
	{
		// Lists the request's from items through the shared defaultOptions context and returns
		// true at the first name found anywhere in the scope chain.
		ObjectList<FromItem> fromSpecList = QueryUtil.getFromItems(request, defaultOptions);
		for (int i = 0; i < fromSpecList.size(); ++i)
		{
			if (matchesNameInPath(fromSpecList.get(i).getName(), currentScope))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean matchesNameInPath(String pathName, Scope scope)
	{
		if (ConfigUtils.isEmpty(pathName))
		{
			return false;
		}
		// Searches the given scope first and then each parent outward, comparing
		// case-insensitively; the first hit ends the search.
		Scope currentScope = scope;
		while (currentScope != null)
		{
			ObjectList<PathSegment> currentPath = currentScope.getItems();
			if (currentPath != null && currentPath.size() > 0)
			{
				for (int i = 0; i < currentPath.size(); ++i)
				{
					if (ConfigUtils.equalsIgnoreCase(pathName, currentPath.get(i).getName()))
					{
						return true;
					}
				}
			}
			currentScope = currentScope.getParent();
		}
		return false;
	}

	/**
	 * Shared parser context built with a null argument and used by matchesAnyPath.
	 */
	public static final ParserContext defaultOptions = new ParserContext(null);
}
