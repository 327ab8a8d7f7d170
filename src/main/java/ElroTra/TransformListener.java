package ElroTra;

// The owner a TransformAdapter is made for; the adapter keeps it and calls nothing on it.
public interface TransformListener {
}
