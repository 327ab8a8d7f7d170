package ElroTra;

// What a TransformEngine is handed as its adapter; it reports no events.
public interface TransformHandler {
}
