package ElroTra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ThreadedStatementExecutor implements BatchResultListener, StatementHandler
{
    private SessionContext connection;
    private ResponseContext context;
    private boolean streaming;
    private BatchExecutor executor = null;
    private TableSchema columnInfo;
    private Hashtable lowerCaseColumns = new Hashtable();

    @Override
    public void execute(SessionContext connection, ExecuteRequest request, RequestContext context) throws StatementException
    {
        this.connection = connection;
        this.context = context.getResponse();
        this.columnInfo = ConnectionStringParser.getColumnInfo((DataConnection)connection, request.getStatement().getTable());

        for (int i = 0; i < this.columnInfo.getColumnCount(); i++)
        {
            if (this.columnInfo.isKeyColumn(i))
                this.lowerCaseColumns.put(this.columnInfo.getColumnName(i).toLowerCase(), "");
        }

        this.streaming = ConnectionStringParser.isStreaming(request.getStatement());
        int threads = ConfigUtils.intOrDefault(connection.getProperty("MaxThreads"), 5);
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
            RowProcessor op = connection.createOperation(request.getStatement());

            try
            {
                if (request.getStatement().getParameters().size() > 0)
                {
                    ParameterList parameters = new ParameterList(request.getStatement().getParameters().size());

                    for (ParameterMarker p : request.getStatement().getParameters())
                        parameters.add(new Parameter(p.getName().substring(1), p.getValue(), p.getType()));

                    op.openWithParameters(null, request, parameters);
                }
                else
                    op.open(null, request);

                op.run();

                if (op.getError(0) != null)
                    throw DriverExceptions.wrap((Throwable)op.getError(0));
                else
                {
                    this.context.getVariables().set("@affectedrows", "1");
                    this.context.flush();
                }
            }
            finally
            {
                op.close();
            }
        }
        catch (Exception ex)
        {
            throw DriverExceptions.wrap((Throwable)ex);
        }
    }

    private void executeStreaming(ExecuteRequest request, SessionContext connection) throws StatementException
    {
        String sql = ConnectionStringParser.getSql(request.getStatement());
        RowReader reader;

        try
        {
            if (ConfigUtils.isEmpty(sql))
                reader = null;
            else
                reader = connection.getOutput().openReader(SelectQuery.parse(sql).toSql());
        }
        catch (Exception ex)
        {
            throw DriverExceptions.wrap((Throwable)ex);
        }

        ResultMetadata rsmd = new ResultMetadata(reader, request, connection, this.columnInfo, true);

        for (int i = 0; i < rsmd.columns.length; i++)
        {
            if (rsmd.columns[i] == null)
            {
                ColumnDefinition column = new ColumnDefinition(rsmd.sourceColumns[i], null);
                rsmd.columns[i] = column;
            }
        }

        if (reader != null)
        {
            int threads = ConfigUtils.intOrDefault(connection.getProperty("MaxThreads"), 5);

            if (threads < 1)
                threads = 1;

            ArrayList buffer = new ArrayList();
            RowBatch op = createRowProcessor(rsmd);
            int counter = 0;

            while (reader.next())
            {
                counter += 1;
                fillRow(reader, rsmd, op);

                // Close the batch at the last row or when it holds 25 rows
                if (counter == reader.getRowCount() || op.size() == 25)
                {
                    buffer.add(op);
                    op = createRowProcessor(rsmd);
                }

                if (counter == reader.getRowCount() || buffer.size() == threads)
                {
                    this.executor.submit(buffer);
                    buffer.clear();
                }
            }
        }
    }

    private void fillRow(RowReader reader, ResultMetadata rsmd, RowBatch op)
    {
        HashMap row = new HashMap();

        for (int i = 0; i < rsmd.columns.length; i++)
        {
            String columnName = rsmd.columns[i].getName();
            String value = null;
            boolean gotValue = false;

            try
            {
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

            if (gotValue)
                row.put(columnName, value);
        }

        op.addRow(row);
    }

    private RowBatch createRowProcessor(ResultMetadata rsmd) throws StatementException
    {
        return
            DynamoDbUtil.useBatchWriteItem(this.connection) ?
            new BatchWriteOperation(this.context, rsmd) :
            new BatchStatementExecutor(
                this.context,
                this.lowerCaseColumns,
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

                for (ColumnDefinition column : connection.getOutput().getColumns())
                    values.add(result.get(column.getName()));

                connection.getOutput().getRows().addRow(values);
            }
            catch (Exception ex)
            {
                throw DriverExceptions.wrap((Throwable)ex);
            }
        }
        else
        {
            if (ConfigUtils.parseBoolean(result.get("Success") + "", true) == false)
                throw ErrorFactory.newException(0,
                 ConfigUtils.asString(result.get("ErrorMessage")), new Object[0]);

            this.context.setVariable("@affectedrows", ConfigUtils.asString(result.get("AffectedRows")));
            this.context.flush();
        }
    }
}
