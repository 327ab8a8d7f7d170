/*
 * Implements MetadataCallbacks by handing each callback, with its arguments unchanged, to an
 * optional MetadataListener, and by doing nothing for any callback when no listener was given. It
 * also owns a ServerConnection, built in the constructor with this object as its first argument
 * and as the default owner. The constructor marks that connection as initializing, applies fixed
 * defaults and clears the flag afterwards. execute then runs SQL on the same connection for the
 * life of the object.
 */
package ElroTra;

public class DelegatingListener implements MetadataCallbacks {

	/**
	 * Created once in the constructor and shared by every execute call.
	 */
	private ServerConnection conn = null;
	/**
	 * May be null; every callback tests it before forwarding, so an instance built without a
	 * listener silently drops all callbacks.
	 */
	private MetadataListener delegateListener = null;
	public DelegatingListener() {
		// Chains to the two-argument form, so an instance without a listener still gets a
		// configured connection.
		this(null);
	}
	public DelegatingListener(MetadataListener delegateListener) {
		this(delegateListener, null);
	}
	public DelegatingListener(MetadataListener delegateListener, Object owner) {
		// Kept before the connection is built so that callbacks have a target from the start; a
		// null owner makes this object the connection's owner as well.
		this.delegateListener = delegateListener;
		try {

			conn = new ServerConnection(this, owner == null ? this : owner);
			// The flag is raised only while the defaults below are applied and is reset after the
			// try block, so it is cleared even when a setter throws ParseException; in that case
			// the setters after the failing one are not called at all.
			conn.initializing = true;

			// Defaults applied in order: not secure, timeout 60, port 3305, empty host, database
			// and user, and read-only off.
			conn.setSecure(false);

			conn.setTimeout(60);

			conn.setPort(3305);
			conn.setHost("");

			conn.setDatabase("");

			conn.setUser("");

			conn.setReadOnly(false);
		} catch (ParseException e) {
		}
		conn.initializing = false;
	}

	/**
	 * Returns the connection's text result for the statement; a ParseException is rethrown as the
	 * unchecked RuntimeWrappedException, so callers need not declare it.
	 */
	public String execute(String sql) {
		try {
			return conn.executeQuery(sql);
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}

	}

	/**
	 * Forwards the column description as is; the arrays are passed by reference, so the listener
	 * works on the same arrays the caller holds.
	 */
	@Override
	public void onColumnInfo(String label, String table, String typeName, int sqlType, int[] precisionScale, boolean[] nullable, int[] displaySize, String[] catalogSchema) {
		if (delegateListener != null) {
			delegateListener.onColumnInfo(label, table, typeName, sqlType, precisionScale, nullable, displaySize, catalogSchema);
		}
	}

	@Override
	public void onForeignKeyInfo(String a, String b, String c, String d, String e, boolean[] f, String[] g, boolean[] h, int[] i, String[] j) {
		if (delegateListener != null) {
			delegateListener.onForeignKeyInfo(a, b, c, d, e, f, g, h, i, j);
		}
	}

	@Override
	public void onTableInfo(String catalog, String table, int columnCount) {
		if (delegateListener != null) {
			delegateListener.onTableInfo(catalog, table, columnCount);
		}
	}

	@Override
	public void onIndexInfo(String a, int b, String c) {
		if (delegateListener != null) {
			delegateListener.onIndexInfo(a, b, c);
		}
	}

	@Override
	public void onUniqueInfo(String a, int b, boolean[] c) {
		if (delegateListener != null) {
			delegateListener.onUniqueInfo(a, b, c);
		}
	}

	@Override
	public void onStatistics(String a, int b, String c) {
		if (delegateListener != null) {
			delegateListener.onStatistics(a, b, c);
		}
	}

	@Override
	public void onProcedureInfo(String a, String b, String c, String d, String e, String f, int g, String h, String[] i, String j, int k) {
		if (delegateListener != null) {
			delegateListener.onProcedureInfo(a, b, c, d, e, f, g, h, i, j, k);
		}
	}

	@Override
	public void onSchemaInfo(String a, int b, String c, String d, String e, String f, String g, int h, String i, long j, String k, boolean[] l) {
		if (delegateListener != null) {
			delegateListener.onSchemaInfo(a, b, c, d, e, f, g, h, i, j, k, l);
		}
	}

	@Override
	public void onPrivilegeInfo(String a, int b, String c) {
		if (delegateListener != null) {
			delegateListener.onPrivilegeInfo(a, b, c);
		}
	}

	@Override
	public void onSequenceInfo(String a, int b, String c, String d) {
		if (delegateListener != null) {
			delegateListener.onSequenceInfo(a, b, c, d);
		}
	}

	@Override
	public void onBinaryValue(String a, int b, byte[] c, int d, String e) {
		if (delegateListener != null) {
			delegateListener.onBinaryValue(a, b, c, d, e);
		}
	}

	/**
	 * Messages follow the same rule as the metadata callbacks: forwarded when a listener exists,
	 * otherwise dropped.
	 */
	@Override
	public void onMessage(String msg) {
		if (delegateListener != null) {
			delegateListener.onMessage(msg);
		}
	}
	@Override
	public void onBlobInfo(String a, byte[] b, String c, String d, String e, boolean[] f) {
		if (delegateListener != null) {
			delegateListener.onBlobInfo(a, b, c, d, e, f);
		}
	}
	@Override
	public void onRoutineInfo(String a, String b, String c, int[] d, String[] e, String[] f, String[] g) {
		if (delegateListener != null) {
			delegateListener.onRoutineInfo(a, b, c, d, e, f, g);
		}

	}
	@Override
	public void onPair(String a, String b) {
		if (delegateListener != null) {
			delegateListener.onPair(a, b);
		}
	}
	@Override
	public void onArrayInfo(String a, int b, String[] c, String d, String e, String f, String g) {
		if (delegateListener != null) {
			delegateListener.onArrayInfo(a, b, c, d, e, f, g);
		}

	}
	@Override
	public void onRawInfo(String a, int b, String c, String d, String e, String f, String g, long h, byte[] i) {
		if (delegateListener != null) {
			delegateListener.onRawInfo(a, b, c, d, e, f, g, h, i);
		}
	}
}
