package ElroTra;

/**
 * Statement parameter: "?" or "@name". Holds the value bound to it and its JDBC type.
 */
public class ParameterMarker extends Condition {
	private String name;
	private TypedValue value;
	private int type;

	public ParameterMarker(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public TypedValue getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

	public void setValue(TypedValue value, int type) {
		this.value = value;
		this.type = type;
	}

	/**
	 * The marker itself: a copied statement keeps the slots its values are bound to.
	 */
	@Override
	public ParameterMarker clone() {
		return this;
	}

	@Override
	void write(QueryWriter writer) {
		writer.write(name);
	}
}
