package ElroTra;

// The engine side of TokenListener: the same events, as the TokenParser calls them.
public interface TokenEvents extends TokenListener {
}
