package ElroTra;

// A result set to send: its database, column definitions and rows, in text or binary rows.
class ResultData {
	final Database database;
	final FieldDefinition[] fields;
	final Cursor cursor;
	boolean binary;

	public ResultData(Database database, FieldDefinition[] fields, Cursor cursor) {
		this.database = database;
		this.fields = fields;
		this.cursor = cursor;
	}

	public void setBinary(boolean binary) {
		this.binary = binary;
	}
}
