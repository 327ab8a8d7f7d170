package ElroTra;

// The driver's connection-property catalogue: 19 strings per property, beginning with its name,
// display name, type and default value.
interface ConnectionPropertyProvider {
	String[] getProperties();
}
