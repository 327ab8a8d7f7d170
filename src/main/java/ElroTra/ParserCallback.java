package ElroTra;

// The engine side of ParserListener: the same events, as the SqlStatementParser calls them.
public interface ParserCallback extends ParserListener {
}
