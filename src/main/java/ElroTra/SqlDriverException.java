/*
 * Driver exception that also implements the driver's SQL exception interface.
 */
package ElroTra;

import cdata.jdbc.amazondynamodb.IDriverSQLException;

public class SqlDriverException extends DriverException implements IDriverSQLException
{
    public SqlDriverException(final ErrorMessage info) {
        super(info);
    }
}
