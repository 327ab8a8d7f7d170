package ElroTra;

final class SqlTypes {
	// A type as SQL writes it: VARCHAR(n), DECIMAL(p,s), or the bare name; sized false gives the bare name.
	public static String formatType(String typeName, int length, int precision, int scale, boolean sized) {
		String name = typeName.toUpperCase();
		if (sized && (name.equals("DECIMAL") || name.equals("NUMERIC")) && precision > 0)
			return name + "(" + precision + "," + scale + ")";
		if (sized && (name.endsWith("CHAR") || name.endsWith("BINARY")) && length > 0)
			return name + "(" + length + ")";
		return name;
	}
}
