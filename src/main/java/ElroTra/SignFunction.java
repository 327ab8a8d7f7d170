/*
 * Returns the sign of its single argument as -1, 0 or 1 after converting it to double, or null
 * when the argument is null.
 */
package ElroTra;

import java.sql.Types;

/*
 * Scalar SIGN function.
 */
public class SignFunction extends SqlFunction {
	public SignFunction() {
		super("SIGN", Types.INTEGER, 1, 1);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
		checkArguments(args);

		if(isNull(args[0])) {
			return null;
		}
		
		double input = ValueConverter.toDouble(args[0], 1d);
		
		if (input == 0d)
			return 0;
		
		if (input < 0)
			return -1;

		return 1;
	}
}
