package ElroTra;

// The engine side of TransformEventSink: the same events, as the TemplateEngine calls them.
public interface TransformCallback extends TransformEventSink {
}
