package ElroTra;

/** The catalog metadata a ServerConnection reports to its owner. */
public interface MetadataCallbacks {
	/** A result column: label, table, type name, java.sql.Types code, {precision, scale}, {nullable}, {display size}, {catalog, schema}. */
	void onColumnInfo(String label, String table, String typeName, int sqlType, int[] precisionScale, boolean[] nullable, int[] displaySize, String[] catalogSchema);

	/**
	 * This and the callbacks below are matched only by parameter position. Reordering must change
	 * every implementation and caller together. Where the types agree, no compile error shows
	 * values landing in the wrong slot.
	 */
	void onForeignKeyInfo(String a, String b, String c, String d, String e, boolean[] f, String[] g, boolean[] h, int[] i, String[] j);

	/** A table a result's columns come from: its catalog, name and number of those columns. */
	void onTableInfo(String catalog, String table, int columnCount);

	void onIndexInfo(String a, int b, String c);

	void onUniqueInfo(String a, int b, boolean[] c);

	void onStatistics(String a, int b, String c);

	void onProcedureInfo(String a, String b, String c, String d, String e, String f, int g, String h, String[] i, String j, int k);

	void onSchemaInfo(String a, int b, String c, String d, String e, String f, String g, int h, String i, long j, String k, boolean[] l);

	void onPrivilegeInfo(String a, int b, String c);

	void onSequenceInfo(String a, int b, String c, String d);

	void onBinaryValue(String a, int b, byte[] c, int d, String e);

	/** A statement's update count, or a warning the server sent. */
	void onMessage(String msg);

	void onBlobInfo(String a, byte[] b, String c, String d, String e, boolean[] f);

	void onRoutineInfo(String a, String b, String c, int[] d, String[] e, String[] f, String[] g);

	void onPair(String a, String b);

	void onArrayInfo(String a, int b, String[] c, String d, String e, String f, String g);

	void onRawInfo(String a, int b, String c, String d, String e, String f, String g, long h, byte[] i);
}
