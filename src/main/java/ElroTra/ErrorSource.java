package ElroTra;

// Where an error comes from: the data source (DynamoDB, HTTP) or the SQL engine.
public enum ErrorSource {
	DATA_SOURCE, SQL
}
