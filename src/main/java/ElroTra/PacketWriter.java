/*
 * Subclasses write their reply in writeOutput; execute then flushes the channel context, and the
 * content length serves as the result count.
 */
package ElroTra;

// A reply written to a channel when executed.
abstract class PacketWriter implements CommandResult {
	protected final ChannelContext context;

	protected PacketWriter(ChannelContext context) {
		this.context = context;
	}

	public abstract void writeOutput() throws RuntimeException;

	public abstract long getContentLength();

	@Override
	public void execute() {
		writeOutput();
		context.flush();
	}

	@Override
	public long getResultCount() {
		return getContentLength();
	}
}
