package ElroTra;

// The engine side of XmlParserListener: the same events, as the ParserEngine calls them.
public interface XmlParserCallback extends XmlParserListener {
}
