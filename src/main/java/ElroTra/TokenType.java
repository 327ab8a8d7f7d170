package ElroTra;

/**
 * Kinds of SQL tokens.
 */
public enum TokenType {
	Identifier,
	Str,
	Number,
	Open,
	Close,
	Operator,
	Parameter,
	Comment,
	End
}
