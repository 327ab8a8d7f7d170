/*
 * Serializes one DOM node with the context's configuration and encoding and writes it to the
 * context's output as a write task.
 */
package ElroTra;

import org.w3c.dom.Node;

final class StreamWriter extends WriteTask {
	private final Node data;

	public StreamWriter(WriteContext context, Node data) {
		super(context);
		this.data = data;
	}

	
	@Override
	public long getLength() {
		return -1l;
	}

	
	@Override
	public void execute() throws RuntimeException {
		byte[] bytes = DataSerializer.serialize(context.getConfig(), data,
				context.getEncoding());
		// The whole serialized array is written in one call.
		context.getOutput().write(bytes, 0, bytes.length);
	}
}
