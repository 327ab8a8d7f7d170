package ElroTra;

/*
 * Scalar SIGN function.
 */
public class SignFunction extends ScalarFunction {
	public SignFunction() {
		super("SIGN", 4, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext context, Object[] args) throws Exception {
		checkArgs(args);

		if(isNull(args[0])) {
			return null;
		}
		
		double input = NumberConverter.toDouble(args[0], 1d);
		
		if (input == 0d)
			return 0;
		
		if (input < 0)
			return -1;

		return 1;
	}
}
