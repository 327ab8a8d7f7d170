package cdata.jdbc.amazondynamodb;

// Marks the driver's exceptions that report an SQL error (see ElroTra.SqlDriverException).
public interface IDriverSQLException {
}
