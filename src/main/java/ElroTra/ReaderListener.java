package ElroTra;

// The engine side of ReaderCallback: the same events, as the ReaderParser calls them.
public interface ReaderListener extends ReaderCallback {
}
