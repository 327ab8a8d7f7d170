package ElroTra;

// The engine side of StreamListener: the same events, as the XmlWriter calls them.
public interface StreamEventListener extends StreamListener {
}
