package ElroTra;

public class RemotingHandler implements RequestHandler {
}
