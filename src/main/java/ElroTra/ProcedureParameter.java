/*
 * Holds one stored procedure parameter as final fields: the constructor fixes its direction code,
 * name, type name, length, precision and scale, and each getter returns one of them unchanged, so
 * a parameter never changes after it is built.
 */
package ElroTra;

// A parameter of a stored procedure: its direction (1 IN, 2 INOUT, 4 OUT), name and type.
class ProcedureParameter {
	private final int direction;
	private final String name;
	private final String typeName;
	private final int length;
	private final int precision;
	private final int scale;

	ProcedureParameter(int direction, String name, String typeName, int length, int precision, int scale) {
		this.direction = direction;
		this.name = name;
		this.typeName = typeName;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
	}

	public int getDirection() {
		return direction;
	}

	public String getName() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getLength() {
		return length;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}
}
