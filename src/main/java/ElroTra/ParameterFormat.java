package ElroTra;

/**
 * How a SqlWriter prints values and parameters: the format of an inlined
 * value ("%s"), the name a parameter is written under ("@{0}"), and its
 * switches.
 */
public class ParameterFormat {
	final String valueFormat;
	final String parameterFormat;
	final boolean inlineValues;
	final boolean positional;
	final boolean typed;
	final boolean quoteNames;
	final boolean escapeNames;
	final boolean quoteStrings;

	public ParameterFormat(String valueFormat, String parameterFormat, boolean inlineValues, boolean positional,
			boolean typed, boolean quoteNames, boolean escapeNames, boolean quoteStrings) {
		this.valueFormat = valueFormat;
		this.parameterFormat = parameterFormat;
		this.inlineValues = inlineValues;
		this.positional = positional;
		this.typed = typed;
		this.quoteNames = quoteNames;
		this.escapeNames = escapeNames;
		this.quoteStrings = quoteStrings;
	}
}
