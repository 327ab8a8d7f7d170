/*
 * Streams one result set to the client in MySQL protocol packet order, framing each payload with
 * the session's next sequence number. Every packet is built in a fresh buffer and sent at once.
 * The cursor is closed even when writing fails, and the count of rows sent is what
 * getContentLength() reports.
 */
package ElroTra;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Calendar;

// Writes a result set: the column count, a ColumnDefinition41 per column, EOF, the rows (text or binary), EOF.
final class ResultSetWriteTask extends PacketWriter {
	private final ClientSession session;
	private final ResultData data;
	private final boolean moreResults;
	private long rows;

	public ResultSetWriteTask(ClientSession session, ClientConnection connection, ResultData data, boolean moreResults) {
		super(connection);
		this.session = session;
		this.data = data;
		this.moreResults = moreResults;
	}

	private void send(ByteArrayOutputStream payload) {
		byte[] packet = PacketBuilder.frame(session.responder.nextSequence(), payload.toByteArray());
		context.getOutput().write(packet, 0, packet.length);
	}

	@Override
	public void writeOutput() throws RuntimeException {
		Charset charset = ((ClientConnection) context).getCharset();
		FieldDefinition[] fields = data.fields;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PacketBuilder.writeLength(out, fields.length);
		send(out);
		byte[] table = (data.cursor.table != null ? data.cursor.table : "").getBytes(charset);
		for (FieldDefinition field : fields) {
			out = new ByteArrayOutputStream();
			PacketBuilder.writeLengthString(out, "def".getBytes(charset));
			PacketBuilder.writeLengthString(out, (data.database != null ? data.database.getName() : "").getBytes(charset));
			PacketBuilder.writeLengthString(out, table);
			PacketBuilder.writeLengthString(out, table);
			PacketBuilder.writeLengthString(out, field.name.getBytes(charset));
			PacketBuilder.writeLengthString(out, field.name.getBytes(charset));
			// 0x0C is the length of the fixed block that follows: charset 2, length 4, type 1,
			// flags 2, decimals 1 and 2 filler bytes.
			out.write(0x0C);
			PacketBuilder.writeShort(out, field.charset);
			PacketBuilder.writeInt(out, field.length);
			out.write(field.type);
			PacketBuilder.writeShort(out, field.flags);
			out.write(field.decimals);
			PacketBuilder.writeShort(out, 0);
			send(out);
		}
		// The EOF after the column definitions is sent only when the client did not set
		// CLIENT_DEPRECATE_EOF; the closing one after the rows is always sent.
		if ((context.getFlags() & PacketBuilder.CLIENT_DEPRECATE_EOF) == 0)
			sendEof();
		try {
			while (data.cursor.next()) {
				out = new ByteArrayOutputStream();
				if (data.binary)
					writeBinaryRow(out, fields, charset);
				else
					for (int i = 0; i < fields.length; i++) {
						Object value = data.cursor.getObject(i);
						// In text rows a NULL is the single byte 0xFB; byte arrays go as they are,
						// and other values go through text(), so a BigDecimal 1E+3 is sent as
						// "1000".
						if (value == null)
							out.write(0xFB);
						else
							PacketBuilder.writeLengthString(out, value instanceof byte[] ? (byte[]) value : text(value).getBytes(charset));
					}
				send(out);
				rows++;
			}
		} finally {
			data.cursor.close();
		}
		sendEof();
	}

	private void sendEof() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(PacketBuilder.endPayload(context.getFlags()));
		byte[] eof = out.toByteArray();
		// The byte at index 3 of the end payload gets bit value 8 when another result follows; the
		// stream is then reset and refilled so only the altered copy is framed.
		if (moreResults)
			eof[3] |= 8;
		out.reset();
		out.writeBytes(eof);
		send(out);
	}

	private static String text(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value ? "1" : "0";
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	// A binary row: 0x00, the NULL bitmap (offset 2), then each value as its column's type has it.
	private void writeBinaryRow(ByteArrayOutputStream out, FieldDefinition[] fields, Charset charset) {
		out.write(0);
		// Two bits of offset plus one per column, rounded up to whole bytes: 3 columns need (3 +
		// 9) / 8 = 1 byte and a NULL in column 0 sets bit 2, while 7 columns need 2 bytes and
		// column 6 sets bit 0 of byte 1.
		byte[] nulls = new byte[(fields.length + 9) / 8];
		for (int i = 0; i < fields.length; i++)
			if (data.cursor.getObject(i) == null)
				nulls[(i + 2) / 8] |= 1 << ((i + 2) % 8);
		out.writeBytes(nulls);
		for (int i = 0; i < fields.length; i++) {
			Object value = data.cursor.getObject(i);
			if (value == null)
				continue;
			switch (fields[i].type) {
			case 1:
				out.write(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : number(value).intValue());
				break;
			case 2:
				PacketBuilder.writeShort(out, number(value).intValue());
				break;
			case 3:
				PacketBuilder.writeInt(out, number(value).intValue());
				break;
			case 8:
				// An 8-byte value goes as two 4-byte writes, the low half first, then the value
				// shifted right by 32.
				PacketBuilder.writeInt(out, number(value).longValue());
				PacketBuilder.writeInt(out, number(value).longValue() >> 32);
				break;
			case 4:
				PacketBuilder.writeInt(out, Float.floatToIntBits(number(value).floatValue()));
				break;
			case 5:
				long bits = Double.doubleToLongBits(number(value).doubleValue());
				PacketBuilder.writeInt(out, bits);
				PacketBuilder.writeInt(out, bits >> 32);
				break;
			case 10:
			case 12:
				Calendar calendar = Calendar.getInstance();
				calendar.setTime((java.util.Date) value);
				// The length byte is 4 for year, month and day, or 11 when time and microseconds
				// follow; Calendar months start at 0, hence the + 1, and 250 ms go out as 250000
				// microseconds.
				out.write(fields[i].type == 10 ? 4 : 11);
				PacketBuilder.writeShort(out, calendar.get(Calendar.YEAR));
				out.write(calendar.get(Calendar.MONTH) + 1);
				out.write(calendar.get(Calendar.DAY_OF_MONTH));
				if (fields[i].type == 12) {
					out.write(calendar.get(Calendar.HOUR_OF_DAY));
					out.write(calendar.get(Calendar.MINUTE));
					out.write(calendar.get(Calendar.SECOND));
					PacketBuilder.writeInt(out, calendar.get(Calendar.MILLISECOND) * 1000L);
				}
				break;
			case 11:
				Calendar time = Calendar.getInstance();
				time.setTime((java.util.Date) value);
				// A time of 8 bytes: sign 0, a day count of 0, then hour, minute and second.
				out.write(8);
				out.write(0);
				PacketBuilder.writeInt(out, 0);
				out.write(time.get(Calendar.HOUR_OF_DAY));
				out.write(time.get(Calendar.MINUTE));
				out.write(time.get(Calendar.SECOND));
				break;
			default:
				PacketBuilder.writeLengthString(out, value instanceof byte[] ? (byte[]) value : text(value).getBytes(charset));
			}
		}
	}

	private static Number number(Object value) {
		// Non-numbers are parsed from their trimmed text, so " 12 " gives 12, while text that is
		// no number throws NumberFormatException.
		return value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
	}

	@Override
	public long getContentLength() {
		return rows;
	}
}
