/*
 * Executes a statement in one of two modes chosen per request. execute stores the connection,
 * response and request context, records the table's key columns and builds a BatchExecutor with
 * this object as its result listener; those fields must be set before executeStreaming,
 * createBatch or onResult run. Without streaming, the statement runs once through a RowProcessor
 * and the affected-row count goes to the response. With streaming, rows from a reader over the
 * statement's SQL are grouped into batches of up to 25 and submitted in groups of up to the thread
 * count. onResult then either appends a row to the connection's output or writes the affected-row
 * count.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ThreadedStatementExecutor implements BatchResultListener, StatementHandler
{
    private SessionContext connection;
    private ResponseContext response;
    private RequestContext requestContext;
    private boolean streaming;
    private BatchExecutor executor = null;
    private TableMetadata tableMetadata;
    /**
     * Key column names, lower-cased and used as a set; the empty-string value is there because a
     * Hashtable does not accept null values.
     */
    private Hashtable keyNames = new Hashtable();

    @Override
    public void execute(SessionContext connection, ExecuteRequest request, RequestContext context) throws StatementException
    {
        this.connection = connection;
        this.response = context.getResponse();
        this.requestContext = context;
        this.tableMetadata = ConnectionStringParser.getColumnInfo(connection, request.getStatement().getTable());

        for (int i = 0; i < this.tableMetadata.getColumnCount(); i++)
        {
            if (this.tableMetadata.getColumn(i).isKey())
                this.keyNames.put(this.tableMetadata.getColumn(i).getName().toLowerCase(), "");
        }

        this.streaming = ConnectionStringParser.isStreaming(request.getStatement());
        int threads = DynamoDbUtil.getMaxThreads(connection);
        this.executor = new BatchExecutor(this, threads);

        if (this.streaming)
            executeStreaming(request, connection);
        else
            executeUpdate(request);
    }

    private void executeUpdate(ExecuteRequest request) throws StatementException
    {
        try
        {
            // The operation is closed in the finally block below, whether it succeeds, reports an
            // error or throws.
            RowProcessor op = connection.createOperation(request.getStatement());

            try
            {
                if (request.getStatement().getParameters().size() > 0)
                {
                    // Parameter names lose their first character, so a marker named "@id" is bound
                    // as "id".
                    ParameterList parameters = new ParameterList(request.getStatement().getParameters().size());

                    for (ParameterMarker p : request.getStatement().getParameters())
                        parameters.add(new NamedParameter(p.getName().substring(1), p.getValue()));

                    op.openWithParameters(null, request, parameters);
                }
                else
                    op.open(null, request);

                op.run();

                // A failure the operation records, rather than throws, is turned into an exception
                // here, and no row count is written.
                if (op.getError(0) != null)
                    throw DriverExceptions.wrap(op.getError(0));
                else
                {
                    this.response.setVariable("@affectedrows", String.valueOf(op.count()));
                    this.response.flush();
                }
            }
            finally
            {
                op.close();
            }
        }
        catch (Exception ex)
        {
            throw DriverExceptions.wrap(ex);
        }
    }

    private void executeStreaming(ExecuteRequest request, SessionContext connection) throws StatementException
    {
        String sql = ConnectionStringParser.getSql(request.getStatement());
        RowReader reader;

        try
        {
            // An empty SQL string leaves the reader null, so only the metadata is built and no
            // batches are submitted.
            if (ConfigUtils.isEmpty(sql))
                reader = null;
            else
                reader = connection.getOutput().openReader(FromItem.parse(sql).toSql());
        }
        catch (Exception ex)
        {
            throw DriverExceptions.wrap(ex);
        }

        ResultMetadata rsmd = new ResultMetadata(reader, request, connection, this.tableMetadata, true);

        // Any column without its own metadata falls back to the source column at the same
        // position, so fillRow can read a name for every index.
        for (int i = 0; i < rsmd.columns.length; i++)
        {
            if (rsmd.columns[i] == null)
            {
                rsmd.columns[i] = rsmd.sourceColumns[i];
            }
        }

        if (reader != null)
        {
            int threads = DynamoDbUtil.getMaxThreads(connection);

            // With at least one thread, buffer.size() == threads can be reached; at 1, every
            // closed batch is submitted on its own.
            if (threads < 1)
                threads = 1;

            ArrayList buffer = new ArrayList();
            BatchOperation op = createBatch(rsmd);
            int counter = 0;

            while (reader.next())
            {
                counter += 1;
                fillRow(reader, rsmd, op);

                // Close the batch at the last row or when it holds 25 rows
                if (counter == reader.getRowCount() || op.getRowCount() == 25)
                {
                    buffer.add(op);
                    op = createBatch(rsmd);
                }

                // Example with 60 rows and 4 threads: batches close at rows 25, 50 and 60 (10
                // rows), and at row 60 the buffer holds three batches, so it is submitted then.
                // Closing a batch at the last row leaves op empty, so the trailing check below
                // adds nothing.
                if (counter == reader.getRowCount() || buffer.size() == threads)
                {
                    this.executor.submit(buffer);
                    buffer.clear();
                }
            }

            // Rows left when the reader gave more than its count
            if (op.getRowCount() > 0)
                buffer.add(op);

            if (buffer.size() > 0)
                this.executor.submit(buffer);
        }
    }

    private void fillRow(RowReader reader, ResultMetadata rsmd, BatchOperation op)
    {
        HashMap row = new HashMap();

        for (int i = 0; i < rsmd.columns.length; i++)
        {
            String columnName = rsmd.columns[i].getName();
            String value = null;
            boolean gotValue = false;

            try
            {
                // Read errors are ignored here; the column then falls through to the byte read
                // below.
                if (reader.hasString(i))
                {
                    value = reader.getString(i);
                    gotValue = true;
                }
            }
            catch (Exception ex)
            {

            }

            if (gotValue == false)
            {
                try
                {
                    // At most 400000 bytes of a column are read; a read of zero bytes or an error
                    // leaves the column without a value.
                    int maxBufferSize = 400000;
                    byte[] buff = new byte[maxBufferSize];
                    int size = reader.readBytes(i, buff, 0, maxBufferSize);

                    if (size > 0)
                    {
                        value = ConfigUtils.bytesToString(buff, 0, size);
                        gotValue = true;
                    }
                }
                catch (Exception ex)
                {

                }
            }

            // Columns that yielded no value are left out of the row map entirely instead of being
            // stored as null.
            if (gotValue)
                row.put(columnName, value);
        }

        op.addRow(row);
    }

    private BatchOperation createBatch(ResultMetadata rsmd) throws StatementException
    {
        // The connection setting picks the batch type; only BatchStatementExecutor receives the
        // key column names.
        return
            DynamoDbUtil.useBatchWriteItem(this.connection) ?
            new BatchWriteOperation(this.requestContext, rsmd) :
            new BatchStatementExecutor(
                this.requestContext,
                this.keyNames,
                rsmd);
    }

    @Override
    public void onResult(Hashtable result) throws StatementException
    {
        if (this.streaming)
        {
            try
            {
                Vector values = new Vector();

                // Values are ordered by the output columns, looking each one up by name in the
                // result; a missing name yields null in that slot.
                for (ColumnInfo column : connection.getOutput().getColumns())
                    values.add(result.get(column.getName()));

                connection.getOutput().getRows().addRow(values);
            }
            catch (Exception ex)
            {
                throw DriverExceptions.wrap(ex);
            }
        }
        else
        {
            // The Success value is passed through string concatenation with true as the fallback,
            // and a false result raises an error carrying the reported ErrorMessage.
            if (ConfigUtils.parseBoolean(result.get("Success") + "", true) == false)
                throw ErrorFactory.newException(0,
                 ConfigUtils.asString(result.get("ErrorMessage")), new Object[0]);

            this.response.setVariable("@affectedrows", ConfigUtils.asString(result.get("AffectedRows")));
            this.response.flush();
        }
    }
}
