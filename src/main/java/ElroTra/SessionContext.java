package ElroTra;

import java.sql.Types;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A session as statements use it: typed property reads, the user, the
 * table metadata (described by DynamoDB, cached), and the running of a
 * statement by the StatementHandler that serves it.
 */
public class SessionContext extends Session {
	private final MetadataCache metadata = new MetadataCache(this);
	private final StatementOutput output = new StatementOutput();

	private EventLogger logger;
	private final Hashtable<String, TableMetadata> discovered = new Hashtable<String, TableMetadata>();

	public SessionContext(Map<String, String> properties) {
		super(properties);
	}

	/**
	 * Runs the statement, rewritten by the SQL engine's rules (on a copy: a prepared statement keeps its
	 * text and its parameters), by the StatementHandler that serves it: EXEC
	 * CreateTable by CreateTableHandler, a SELECT from sys_tables (the
	 * table list) by TableListExtractor, other SELECTs by StatementExecutor. Each page of the result is read in
	 * turn; the rows are in the context's results, the count of rows changed
	 * in its response variable @affectedrows.
	 */
	public RequestContext execute(ExecuteRequest request) throws DriverException {
		// The rules run on a copy, so the caller's request and its parameters stay unchanged.
		return run(rewrite(request));
	}

	/** A copy of the statement as the SQL engine's rules rewrite it. */
	public ExecuteRequest rewrite(ExecuteRequest request) throws DriverException {
		// The copy is assigned first, so the rules rewrite the copy's statement and not the
		// caller's.
		RuleDriver.apply((request = request.copy()).getStatement(), metadata);
		return request;
	}

	/** Runs the statement, as the rules rewrote it, by its handler. */
	public RequestContext run(ExecuteRequest request) throws DriverException {
		PropertyMap inputs = new PropertyMap();
		StatementHandler handler;
		// The procedure name is matched ignoring case. Its arguments become the handler's inputs
		// as strings keyed by argument name.
		if (request.getType() == StatementType.EXECUTE
				&& ((ExecStatement) request.getStatement()).getName().equalsIgnoreCase("CreateTable")) {
			for (AttributeOperand argument : ((ExecStatement) request.getStatement()).getArguments())
				inputs.put(argument.getName(), argument.getOperand().getValue().asString(null));
			handler = new CreateTableHandler();
		} else if (request.getType() == StatementType.SELECT && "sys_tables".equalsIgnoreCase(request.getTable().getName())) {
			handler = new TableListExtractor();
		} else if (request.getType() == StatementType.SELECT) {
			handler = new StatementExecutor();
		} else if (request.getType() == StatementType.INSERT || request.getType() == StatementType.UPDATE
				|| request.getType() == StatementType.DELETE) {
			handler = new ThreadedStatementExecutor();
		} else {
			// Any other statement type has no handler and fails with error 393220.
			throw ErrorFactory.newException(393220, ErrorSource.SQL, "No handler serves the statement: {0}", request.toString());
		}
		RequestContext context = new RequestContext(this, request, inputs);
		// The handler runs at least once, then once more for every further page that nextPage
		// reports.
		do {
			handler.execute(this, request, context);
		} while (context.nextPage());
		return context;
	}

	/** The engine operation that writes the rows of an INSERT, UPDATE or DELETE. */
	public RowProcessor createOperation(QueryRequest statement) {
		// The statement is not consulted. Every write gets a WriteOperation on this session.
		return new WriteOperation(this);
	}

	/** The working tables of writes done in batches. */
	public StatementOutput getOutput() {
		return output;
	}

	/** The settings values are read with: the session's. */
	public SessionContext getValueSettings() {
		return this;
	}

	public String getProperty(String name) {
		return getString(name);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return ConfigUtils.parseBoolean(getString(name), defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		return ConfigUtils.intOrDefault(getString(name), defaultValue);
	}

	/** The log the driver writes to: standard error, up to the Verbosity level. */
	public synchronized EventLogger getLogger() {
		// Created once per session on first use. Verbosity defaults to 1.
		if (logger == null)
			logger = new EventLogger(System.err, getInt("Verbosity", 1));
		return logger;
	}

	public String getUser() {
		return getString("User");
	}

	public String getPassword() {
		return getString("Password");
	}

	/** The session's metadata, which also serves as its connection. */
	public MetadataProvider openConnection(String user, String password, Object options) {
		return metadata;
	}

	public MetadataProvider getMetadata(String catalog, String schema, Object options) {
		return metadata;
	}

	/**
	 * The table's columns: with TypeDetectionScheme=RowScan, those found from
	 * its items (after its key and indexed attributes), else those DynamoDB
	 * describes. A child table (Docs.Lines) is described by its DynamoDB table
	 * and found from the elements of its nested list.
	 */
	public TableMetadata getTableMetadata(String catalog, String schema, String table) throws DriverException {
		TablePathParser path = new TablePathParser(metadata, DynamoDbUtil.getSeparatorChar(this));
		// Only a name holding the separator is parsed as a path. Other names are looked up as
		// given.
		if (table.indexOf(DynamoDbUtil.getSeparatorChar(this)) > -1)
			path.parse(table);
		// A child table is described by its DynamoDB table. Any other table is described by the
		// name as given.
		TableMetadata described = metadata.getTable(path.getKeyPath() == null ? table : path.getTableApiName());
		// RowScan is matched ignoring case. Any other value, or none, returns the described
		// columns.
		if (!ConfigUtils.equalsIgnoreCase(getString("TypeDetectionScheme"), "RowScan"))
			return described;
		// Discovered columns are cached per name as given, so each table is scanned at most once
		// per session.
		TableMetadata found = discovered.get(table);
		if (found == null) {
			found = discover(table, described, path.getKeyPath() != null);
			discovered.put(table, found);
		}
		return found;
	}

	/**
	 * Reads the first RowScanDepth items with one Scan page into a
	 * DynamicSchemaBuilder that knows the described columns (in their order,
	 * with their keys) and their indexes.
	 */
	private TableMetadata discover(String table, TableMetadata described, boolean child) throws DriverException {
		TableDescriptionParser description = new TableDescriptionParser();
		RequestContext context = new RequestContext(this, null, null);
		description.describeTable(context, described.getProperty("other:tableApiName"));
		DynamicSchemaBuilder builder = new DynamicSchemaBuilder(new ResultBuilder(context, new RowWriter()), table, child);
		builder.addColumns(described);
		builder.registerAttributes(description.getAttributes());
		ScanPaginator sample = new ScanPaginator(this, new Hashtable<String, Vector<String>>(), new Hashtable(),
				new TablePathParser(metadata, DynamoDbUtil.getSeparatorChar(this)).parse(table));
		// One segment, a single page, at most RowScanDepth items (default 50), so the sample stays
		// bounded.
		sample.setTotalSegments(1);
		sample.setLimit(getInt("RowScanDepth", 50));
		sample.setSinglePage(true);
		sample.setPathListener(builder);
		sample.setRowConsumer(builder);
		sample.execute(new ResultSink(context, new RowWriter()));
		TableMetadata found = new TableMetadata(builder.getColumns());
		// Of the described table's properties, only its DynamoDB name is carried over.
		found.setProperty("other:tableApiName", described.getProperty("other:tableApiName"));
		return found;
	}

	public KeyInfoSet queryIndexes(String catalog, String schema, String table) throws Exception {
		return new KeyInfoSet(fetchIndexes(catalog, schema, table));
	}

	public KeyInfoSet queryKeys(String catalog, String schema, String table) throws Exception {
		return new KeyInfoSet(fetchKeys(catalog, schema, table));
	}

	/**
	 * The attributes DynamoDB describes for the table: its key first (the
	 * hash key before the range key), then the others by name.
	 */
	@Override
	public ColumnInfo[] fetchColumns(String catalog, String schema, String table) throws Exception {
		TableDescriptionParser description = describe(table);
		Vector<String> names = new Vector<String>(description.getAttributes().keySet());
		// Rank 0 is the hash key, 1 the range key, 2 everything else. Ties sort by name ignoring
		// case. With hash id, range ts and others b and A, the order is id, ts, A, b.
		Collections.sort(names, (a, b) -> rank(description, a) != rank(description, b)
				? rank(description, a) - rank(description, b) : a.compareToIgnoreCase(b));
		ColumnInfo[] columns = new ColumnInfo[names.size()];
		for (int i = 0; i < columns.length; i++) {
			String name = names.get(i);
			Vector<String> details = description.getAttributes().get(name);
			String type = details.get(0);
			// N maps to DOUBLE, B to VARBINARY, and every other DynamoDB type to VARCHAR.
			columns[i] = new ColumnInfo(name, type.equals("N") ? Types.DOUBLE : type.equals("B") ? Types.VARBINARY : Types.VARCHAR,
					description.getKeyAttributes().containsKey(name));
			columns[i].setProperty("other:apiname", name);
			columns[i].setProperty("other:fullpath", name);
			columns[i].setProperty("other:relativepath", name);
			columns[i].setProperty("other:dynamodatatype", type);
			// details[1] holds the comma-separated names of the attribute's indexes. details[2] is
			// "true" for a hash key.
			columns[i].setProperty("other:index", details.get(1));
			columns[i].setProperty("other:indexhashkeys", details.get(2));
		}
		return columns;
	}

	private static int rank(TableDescriptionParser description, String name) {
		if (!description.getKeyAttributes().containsKey(name))
			return 2;
		return "true".equals(description.getAttributes().get(name).get(2)) ? 0 : 1;
	}

	@Override
	public KeyInfo[] fetchIndexes(String catalog, String schema, String table) throws Exception {
		TableDescriptionParser description = describe(table);
		Vector<KeyInfo> keys = new Vector<KeyInfo>();
		for (Map.Entry<String, Vector<String>> attribute : description.getAttributes().entrySet())
			for (String index : ConfigUtils.split(attribute.getValue().get(1), ','))
				if (index.length() > 0)
					keys.add(new KeyInfo(table, index, attribute.getKey(), "true".equals(attribute.getValue().get(2))));
		return keys.toArray(new KeyInfo[0]);
	}

	@Override
	public KeyInfo[] fetchKeys(String catalog, String schema, String table) throws Exception {
		TableDescriptionParser description = describe(table);
		Vector<KeyInfo> keys = new Vector<KeyInfo>();
		for (String name : description.getKeyAttributes().keySet())
			keys.add(new KeyInfo(table, "PRIMARY", name, "true".equals(description.getAttributes().get(name).get(2))));
		return keys.toArray(new KeyInfo[0]);
	}

	private TableDescriptionParser describe(String table) throws Exception {
		TableDescriptionParser description = new TableDescriptionParser();
		description.describeTable(new RequestContext(this, null, null), getTableApiName(table));
		return description;
	}

	/** The table's name in DynamoDB: with UseSimpleNames, the one the table list gives the name. */
	public String getTableApiName(String table) {
		if (!getBoolean("UseSimpleNames", false))
			return table;
		// Each lookup runs the full table list and matches ignoring case. A name not found is
		// returned unchanged.
		RowWriter tables = execute(ExecuteRequest.parse("SELECT * FROM sys_tables")).getResults();
		for (int i = 0; i < tables.getRowCount(); i++)
			if (tables.getValue(i, "TableName").equalsIgnoreCase(table))
				return tables.getValue(i, "other:tableApiName");
		return table;
	}
}
