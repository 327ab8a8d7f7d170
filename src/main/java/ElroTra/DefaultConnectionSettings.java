package ElroTra;

/**
 * Default communication settings used on a per-connection basis.
 */
class DefaultConnectionSettings extends ConnectionSettingsBase{
/**
 * Constructor for DefaultConnectionSettings.
 */
public DefaultConnectionSettings () {
	super();
	// Every instance starts with the same capabilities and options values.
	setCapabilities(flags(112L));
	setOptions(192);
}
}
