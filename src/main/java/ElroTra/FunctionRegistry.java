package ElroTra;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The SQL functions the engine computes itself, by upper-case name, and the rewrites run on function calls first.
 */
public final class FunctionRegistry {
	private static final Hashtable<String, SqlFunction> functions = new Hashtable<String, SqlFunction>();
	private static final Vector<FunctionRewrite> rewrites = new Vector<FunctionRewrite>();

	static {
		SqlFunction[] all = { new ReverseFunction(), new RightFunction(), new RtrimFunction(), new SignFunction(), new StrFunction(),
				new TextEncodeFunction(), new TimeFromPartsFunction(), new ToDaysFunction(), new TrimFunction(), new TruncFunction(),
				new UnicodeFunction(), new YearFunction() };
		for (SqlFunction function : all)
			functions.put(function.getName().toUpperCase(), function);
		rewrites.add(new IfNullFunction());
	}

	private FunctionRegistry() {
	}

	/**
	 * The function of the name, or null.
	 */
	public static SqlFunction get(String name) {
		return name == null ? null : functions.get(name.toUpperCase());
	}

	/**
	 * The first rewrite that matches the call, or null.
	 */
	public static FunctionRewrite rewriteFor(AttributeRef call) {
		for (FunctionRewrite rewrite : rewrites) {
			if (rewrite.matches(call))
				return rewrite;
		}
		return null;
	}
}
