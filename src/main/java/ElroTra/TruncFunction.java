/*
 * Implements SQL TRUNC: the first argument, converted to BigDecimal from a string or one of
 * several numeric types, is cut toward zero to the scale given by the optional second argument,
 * and a null first argument yields null.
 */
package ElroTra;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

public class TruncFunction extends SqlFunction {



	@Override
	public Object evaluate(EvaluationContext pContext, Object[] pArguments)
	throws Exception {
		checkArguments(pArguments);
		if (isNull(pArguments[0])) {
			return null;
		}
		int scale = 0;
		if (pArguments.length > 1) {
			scale = ValueConverter.asInt(pArguments[1], 0);
		}
		BigDecimal number;
		if (pArguments[0] instanceof BigDecimal) {
			number = (BigDecimal) pArguments[0];
		} else if (pArguments[0] instanceof String) {
			number = new BigDecimal((String) pArguments[0]);
		} else if (pArguments[0] instanceof Double) {
			number = BigDecimal.valueOf(((Double) pArguments[0]).doubleValue());
		} else if (pArguments[0] instanceof Float) {
			// Going through Float.toString keeps the float's short decimal form, so 0.1f becomes
			// 0.1 rather than its full binary expansion.
			number = new BigDecimal(Float.toString(((Float) pArguments[0]).floatValue()));
		} else if (pArguments[0] instanceof Long) {
			number = new BigDecimal(((Long) pArguments[0]).longValue());
		} else if (pArguments[0] instanceof Integer) {
			number = new BigDecimal(((Integer) pArguments[0]).intValue());
		} else if (pArguments[0] instanceof Short) {
			number = new BigDecimal(((Short) pArguments[0]).shortValue());
		} else {
			throw ErrorFactory.create("Function", ErrorFactory
					.localize("The parameter is not a numeric."),
					new Object[0]);
		}
		// RoundingMode.DOWN drops digits toward zero: 12.789 with scale 1 gives 12.7, -12.789 with
		// scale 0 gives -12, and scale -1 turns 123 into 1.2E+2.
		return number.setScale(scale, RoundingMode.DOWN);
	}

	
	public TruncFunction() {
		super("TRUNC", Types.DECIMAL, 1, 2);
	}
}
