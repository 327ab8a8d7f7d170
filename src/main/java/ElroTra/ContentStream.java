package ElroTra;

// A result stream with no rows of its own, written to its channel.
abstract class ContentStream implements ResultStream {
	protected final ChannelContext context;

	protected ContentStream(ChannelContext context) {
		this.context = context;
	}

	public abstract long getLength();
}
