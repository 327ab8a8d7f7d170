package ElroTra;

/** The object a ListenerProxyBase makes for itself when it starts relaying. */
public class ListenerDelegate {
}
