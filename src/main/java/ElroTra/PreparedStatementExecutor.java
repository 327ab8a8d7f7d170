/*
 * Handles a packet that runs a prepared statement again with new values. It finds the statement by
 * id and reads from the payload a null bitmap, optional parameter types, and the values. It merges
 * in array data stored earlier for each parameter, then passes the values as parameters named "1",
 * "2" and so on. In logging mode it only logs the SQL and returns OK. Otherwise it returns an OK
 * packet with the update count, or a binary result set.
 */
package ElroTra;

import java.nio.charset.Charset;

final class PreparedStatementExecutor extends DatabaseResolver {
	private final PreparedStatementRegistry preparedStatements;

	public PreparedStatementExecutor(ClientConnection connection, ClientSession session, PreparedStatementRegistry preparedStatements) {
		super(connection, session);
		this.preparedStatements = preparedStatements;
	}

	@Override
	public CommandResult handle(Packet packet) throws Exception {
		session.log(2, connection.getId(), Packet.commandName(packet.getCommand()) + " " + packet.getStatementId());
		long targetId = packet.getStatementId();
		byte[] payload = packet.getPayload();
		PreparedQuery preparedStatement = preparedStatements.find(targetId);
		if (preparedStatement == null) {
			throw DriverExceptions.wrap(new QueryException(ErrorFactory.localize("No prepared SQL statement.")));
		}
		PacketReader reader = new PacketReader(payload);
		int argCount = preparedStatement.parameters.length;
		Charset charset = connection.getCharset();
		int charsetId = connection.getCharsetId();
		int[] types = new int[argCount];
		Object[] values = new Object[argCount];
		// Skips one byte and one int that come before the parameter data.
		reader.readByte();
		reader.readInt();
		if (argCount > 0) {
			// The null bitmap holds one bit per parameter, so 10 parameters take (10 + 7) / 8 = 2
			// bytes.
			byte[] flags = reader.readBytes((argCount + 7) / 8);
			int newParams = reader.readByte();
			// When this byte is 1, types are read afresh and stored on the prepared statement for
			// later calls; otherwise the stored types are used.
			if (newParams == 1) {
				for(int i = 0; i < argCount; i++) {
					// Keeps only the low 15 bits of each type value.
					types[i] = reader.readShort() & 32767;
				}
				preparedStatement.types = types;
			} else {
				types = preparedStatement.types;
			}
			//Read values
			for(int i = 0; i < argCount; i++) {
				// Parameter i uses bit i % 8 of byte i / 8; for i = 9 that is mask 2 in byte 1.
				int currentFlag = 1 << i % 8;
				int currentByte = flags[i / 8];
				boolean isNull = ((currentByte & currentFlag) > 0);
				// A parameter that has stored array data reads no value from the payload here.
				if (preparedStatement.arrayData[i] == null) {
					values[i] = isNull ? null : ValueDecoder.decode(types[i], reader, charset);
				}
			}
		}

		//Append array data to string values
		for(int i = 0; i < argCount; i++) {
			byte[] data = (byte[]) preparedStatement.arrayData[i];
			// Cleared at once, so stored array data is applied to one execution only.
			preparedStatement.arrayData[i] = null;
			if (data != null) {
				int type = types[i];
				// For these types the data is converted to text and appended after any decoded
				// string; for other types the raw bytes become the value.
				if (type == 253 || type == 254 || type == 15) {
					Object value = values[i];
					StringBuilder text = new StringBuilder();
					if (value != null) {
						text.append((String)value);
					}
					text.append(ArrayText.toText(data, charsetId));
					values[i] = text.toString();
				} else {
					values[i] = data;
				}
			}
		}

		//Execute statement and return the result
		ParameterList parameters = new ParameterList();
		for(int i = 0; i < argCount; i++) {
			parameters.add(new NamedParameter("" + (i + 1), values[i]));
		}
		if (session.logging) {
			//Logging mode: log the statement with its values and do not run it
			String sql = preparedStatement.statement.getSql();
			for(int i = 0; i < argCount; i++) {
				// The values are appended after " -- " and separated by commas.
				sql += (i == 0 ? " -- " : ", ") + new TypedValue(Database.typeOf(values[i]), values[i], null).toSql();
			}
			new LoggingStatementHandler(connection, session, session.logger).execute(new SqlStatement(sql, preparedStatement.statement.getRequest()));
			return new PacketWriteTask(connection, new OkPacket(0, 0, 0, ""), false);
		}

		Cursor cursor = executorFor(preparedStatement.database).execute(preparedStatement.statement, parameters);
		if (!preparedStatement.statement.returnsRows()) {
			return new PacketWriteTask(connection, new OkPacket(cursor.getUpdateCount(), 0, 0, ""), false);
		} else {
			try {
				FieldDefinition[] fields = ColumnDefinitions.from(cursor, connection.getSettings());
				ResultData resultSet = new ResultData(preparedStatement.database, fields, cursor);
				resultSet.setBinary(true);
				return new ResultSetWriteTask(session, connection, resultSet, false);
			} catch (Exception e) {
				// Closes the cursor if building the result fails, ignores any error from the
				// close, and rethrows the original exception.
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e2) {
					}
				}
				throw e;
			}
		}
	}
}
