/*
 * Wraps an EncryptionEngine behind unchecked setters and a translate call, and forwards each
 * engine event to an optional EncryptionHandler. The constructor creates the engine with this
 * adapter as its event sink and applies the default settings while the engine's initializing flag
 * is raised. ParseException from those constructor defaults is caught and dropped, whereas the
 * public methods rethrow it wrapped in RuntimeWrappedException so callers need no checked
 * handling.
 */
package ElroTra;

public class EncryptionAdapter implements EncryptionEvents {
	private EncryptionEngine engine = null;
	private EncryptionHandler handler = null;

	public EncryptionAdapter() {
		this(null);
	}

	public EncryptionAdapter(EncryptionHandler handler) {
		this(handler, null);
	}

	public EncryptionAdapter(EncryptionHandler handler, Object owner) {
		this.handler = handler;

		try {
			// Without an explicit owner, the adapter itself is passed to the engine as owner.
			engine = new EncryptionEngine(this, owner == null ? this : owner);
			engine.initializing = true;
			engine.setActive(false);
			engine.setAuthMode(0);
			engine.setHost("");
			engine.setUser("");
			engine.setPassword("");
			engine.setEncryptionAlgorithm("3DES");
			engine.setKeyId("");
			engine.setKeyFormat(0);
			engine.setCompressed(true);
			engine.setArmored(false);
			engine.setSourceFile("");
			engine.setTargetFile("");
			engine.setConnectMode(0);
			engine.setSignerKey("");
			engine.setRecipient("");
			engine.setSubject("");
			engine.setComment("");
			engine.setCompressionLevel(0);
			engine.setHashAlgorithm("SHA256");
			engine.setLogLevel(0);
			engine.setVersion(3);
			engine.setPassphrase("");
			engine.setTimeout(60);
		} catch (ParseException e) {
			// we won't throw
		}
		// The flag is lowered after the catch, so it ends false even when a setter throws partway
		// through; in that case the defaults after the failing setter are left unapplied.
		engine.initializing = false;
	}

	public void setKeyFile(String path) {
		try {
			// The key is supplied to the engine as an EngineRequest built from the file path
			// alone.
			engine.setKey(new EngineRequest(path));
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public void setCipherOptions(int compression, String key, String passphrase, String algorithm) {
		try {
			// This overload builds the EngineRequest from a compression value, key, passphrase and
			// algorithm instead of a file path.
			engine.setKey(new EngineRequest(compression, key, passphrase, algorithm));
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public String translate(String text) {
		try {
			return engine.translate(text);
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	/**
	 * Each callback from here on passes its arguments unchanged to the handler, and does nothing
	 * when the adapter was built without one.
	 */
	@Override
	public void onMessage(String text, int level, String algorithm) {
		if (handler != null)
			handler.onMessage(text, level, algorithm);
	}

	@Override
	public void onSize(int size) {
		if (handler != null)
			handler.onSize(size);
	}

	@Override
	public void onDetail(int code, String detail) {
		if (handler != null)
			handler.onDetail(code, detail);
	}

	@Override
	public void onText(String text) {
		if (handler != null)
			handler.onText(text);
	}

	@Override
	public void onNamedCode(int code, String name) {
		if (handler != null)
			handler.onNamedCode(code, name);
	}

	@Override
	public void onBlock(byte[] data, String first, String second, String third,
			boolean[] flags) {
		if (handler != null)
			handler.onBlock(data, first, second, third, flags);
	}

	@Override
	public void onLabel(String label) {
		if (handler != null)
			handler.onLabel(label);
	}

	@Override
	public void onCode(int code) {
		if (handler != null)
			handler.onCode(code);
	}

	@Override
	public void onRecord(int record, long rows, int columns, byte[] data) {
		if (handler != null)
			handler.onRecord(record, rows, columns, data);
	}
}
