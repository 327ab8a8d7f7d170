package ElroTra;

// Per-connection communication settings: capability flags and option bits.
class ConnectionSettingsBase {
	private long capabilities;
	private int options;

	protected static long flags(long bits) {
		return bits;
	}

	public void setCapabilities(long capabilities) {
		this.capabilities = capabilities;
	}

	public void setOptions(int options) {
		this.options = options;
	}
}
