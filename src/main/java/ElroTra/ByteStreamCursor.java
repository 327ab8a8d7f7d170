package ElroTra;

/**
 * A <b>OutputCursor</b> implementation for byte array input streams.
 * 
 */
final class ByteStreamCursor extends OutputCursor {

	/**
	 * The input stream providing the data
	 */
	private BlobSource	source;

	private ByteArrayBuilder							buffer;

	/**
	 * Initialize a new ByteStreamCursor instance using the given input stream as data source.
	 * 
	 * @param inputStream
	 *            the input stream to use (used only until prepare() is called)
	 * @param context
	 *            the context
	 */
	public ByteStreamCursor (BlobSource inputStream, ClientConnection context) {
		super( context );
		source = inputStream;
		buffer = new ByteArrayBuilder();
	}

	/**
	 * Prepare the cursor for sending.
	 * 
	 * @throws RuntimeException
	 *             when cursor's data conversion/preparation fails
	 * @see OutputCursor#prepare()
	 */
	@Override
	public void prepare () throws RuntimeException {
		byte[] bytes = new byte[0];

		try {
			// The whole source content is encoded in one pass. Any failure is rethrown unchecked
			// and keeps the original cause.
			bytes = PayloadEncoder.encode( buffer, connection.getEncoding(), source.getContent(), source.getSize(), false );
		} catch ( Exception e ) {
			throw new RuntimeException( ConfigUtils.getMessage( e ), e );
		}
		// The bytes are written during prepare itself, so every call to prepare encodes and writes
		// the data again.
		connection.getOutput().write( bytes, 0, bytes.length );
	}

	/**
	 * Length is not known before prepare has been called, so return -1.
	 */
	@Override
	public long getLength () {
		return -1;
	}

}
