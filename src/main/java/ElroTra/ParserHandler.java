package ElroTra;

// The engine side of ParserEventHandler: the same events, as the KeyConditionParser calls them.
public interface ParserHandler extends ParserEventHandler {
}
