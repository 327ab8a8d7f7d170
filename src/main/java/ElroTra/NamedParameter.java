package ElroTra;

// A value bound to a statement parameter ("1".."n" for the markers in order).
class NamedParameter {
	private final String name;
	private final Object value;

	public NamedParameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
