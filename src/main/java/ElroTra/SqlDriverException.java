package ElroTra;

import cdata.jdbc.amazondynamodb.IDriverSQLException;

public class SqlDriverException extends DriverException implements IDriverSQLException
{
    public SqlDriverException(final ErrorInfo info) {
        super(info);
    }
}
