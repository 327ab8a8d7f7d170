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
		int p = 0;
		if (pArguments.length > 1) {
			p = ValueConverter.asInt(pArguments[1], 0);
		}
		BigDecimal n;
		if (pArguments[0] instanceof BigDecimal) {
			n = (BigDecimal) pArguments[0];
		} else if (pArguments[0] instanceof String) {
			n = new BigDecimal((String) pArguments[0]);
		} else if (pArguments[0] instanceof Double) {
			n = BigDecimal.valueOf(((Double) pArguments[0]).doubleValue());
		} else if (pArguments[0] instanceof Float) {
			n = new BigDecimal(Float.toString(((Float) pArguments[0]).floatValue()));
		} else if (pArguments[0] instanceof Long) {
			n = new BigDecimal(((Long) pArguments[0]).longValue());
		} else if (pArguments[0] instanceof Integer) {
			n = new BigDecimal(((Integer) pArguments[0]).intValue());
		} else if (pArguments[0] instanceof Short) {
			n = new BigDecimal(((Short) pArguments[0]).shortValue());
		} else {
			throw ErrorFactory.create("Function", ErrorFactory
					.localize("The parameter is not a numeric."),
					new Object[0]);
		}
		return n.setScale(p, RoundingMode.DOWN);
	}

	
	public TruncFunction() {
		super("TRUNC", Types.DECIMAL, 1, 2);
	}
}
