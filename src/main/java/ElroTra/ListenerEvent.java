package ElroTra;

/** The kind of event a ListenerProxyBase relays: a transfer's block, file or reply. */
public class ListenerEvent {
}
