package ElroTra;

// What a TextEngine is handed as its converter; it reports no events.
public interface TextProcessor {
}
