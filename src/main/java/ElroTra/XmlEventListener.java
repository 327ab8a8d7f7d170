package ElroTra;

// The engine side of XmlListener: the same events, as the XmlWriter calls them.
public interface XmlEventListener extends XmlListener {
}
