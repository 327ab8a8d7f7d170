package ElroTra;

/**
 * Base of the scalar SQL functions: the name, the JDBC type of the result and the number of arguments.
 * The arguments arrive evaluated, as Java objects (null for SQL NULL).
 */
public abstract class SqlFunction {
	private String name;
	private int type;
	private int minArguments;
	private int maxArguments;

	protected SqlFunction(String name, int type, int minArguments, int maxArguments) {
		this.name = name;
		this.type = type;
		this.minArguments = minArguments;
		this.maxArguments = maxArguments;
	}

	public String getName() {
		return name;
	}

	/**
	 * The java.sql.Types code of the result.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Computes the function on its evaluated arguments.
	 */
	public abstract Object evaluate(EvaluationContext context, Object[] arguments) throws Exception;

	/**
	 * Throws the function error when the number of arguments is out of the function's range.
	 */
	protected void checkArguments(Object[] arguments) throws Exception {
		int count = arguments == null ? 0 : arguments.length;
		if (count < minArguments || count > maxArguments)
			throw ErrorFactory.create("Function", ErrorFactory.localize("The function {0} takes {1} to {2} arguments, not {3}."),
					name, minArguments, maxArguments, count);
	}

	/**
	 * Checks the number of arguments; with nullCheck, returns false if an argument is null (the result is then null).
	 */
	protected boolean checkArguments(Object[] arguments, boolean nullCheck) throws Exception {
		checkArguments(arguments);
		if (nullCheck) {
			for (Object argument : arguments) {
				if (isNull(argument))
					return false;
			}
		}
		return true;
	}

	protected boolean isNull(Object value) {
		return value == null;
	}
}
