package ElroTra;

import java.util.Vector;

// The values bound to a statement's parameters.
class ParameterList extends Vector<NamedParameter> {
	public ParameterList() {
	}
}
