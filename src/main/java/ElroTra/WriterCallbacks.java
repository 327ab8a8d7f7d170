package ElroTra;

// The engine side of WriterListener: the same events, as the WriterEngine calls them.
public interface WriterCallbacks extends WriterListener {
}
