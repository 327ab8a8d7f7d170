package ElroTra;

import java.util.Vector;

// The values bound to a statement's parameters.
class ParameterList extends Vector<NamedParameter> {
	public ParameterList() {
	}

	public ParameterList(int size) {
		super(size);
	}

	// The value bound to the parameter of that name ('@' or not), or null.
	public Object getValue(String name) {
		String key = name.startsWith("@") ? name.substring(1) : name;
		for (NamedParameter parameter : this)
			if (parameter.getName().equalsIgnoreCase(key))
				return parameter.getValue();
		return null;
	}
}
