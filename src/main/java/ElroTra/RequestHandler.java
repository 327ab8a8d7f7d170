package ElroTra;

public interface RequestHandler {
}
